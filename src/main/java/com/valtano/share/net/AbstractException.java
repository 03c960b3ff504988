/*
 * Runtime exception base that packs platform-level and SDK-level error details into one Parcelable
 * PlatformError record. Every constructor funnels into the six-argument one, which fills the
 * record. The shorter forms supply an empty platform message, DEFAULT_PLATFORM_ERROR_CODE as the
 * platform code and an error code of 0. The getters and toString all read from that record, and
 * getPlatformErrorInfo hands out the live record, so a Parcel can carry the error details without
 * the exception itself.
 */
package com.valtano.share.net;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbstractException extends RuntimeException {

    private PlatformError platformErrorInfo;

    public AbstractException(String platformName, String errorMsg, Throwable cause) {
        this(platformName, PlatformError.DEFAULT_PLATFORM_ERROR_CODE, "", errorMsg, cause);
    }

    /**
     * This is the only short form that carries an explicit error code; passing 0 here still falls
     * back to getErrorCode.
     */
    public AbstractException(String platformName, String errorMsg, int errorCode) {
        this(platformName, PlatformError.DEFAULT_PLATFORM_ERROR_CODE, "", errorMsg, errorCode, null);
    }

    public AbstractException(String errorMsg) {
        this("", PlatformError.DEFAULT_PLATFORM_ERROR_CODE, "", errorMsg, null);
    }

    public AbstractException(String platformName, String errorMsg) {
        this(platformName, PlatformError.DEFAULT_PLATFORM_ERROR_CODE, "", errorMsg, null);
    }

    /**
     * errorMsg is null here, so getMessage and getErrorMsg both return null; the cause's message
     * is not copied in.
     */
    public AbstractException(String platformName, Throwable cause) {
        this(platformName, PlatformError.DEFAULT_PLATFORM_ERROR_CODE, "", null, cause);
    }

    public AbstractException(String platformName, int platformErrorCode, String platformErrorMsg, String errorMsg) {
        this(platformName, platformErrorCode, platformErrorMsg, errorMsg, null);
    }

    /**
     * Fixes the error code at 0, which the full constructor treats as "not given"; the short forms
     * without an int code reach the full constructor through here.
     */
    public AbstractException(String platformName, int platformErrorCode, String platformErrorMsg, String errorMsg, Throwable cause) {
        this(platformName, platformErrorCode, platformErrorMsg, errorMsg, 0, cause);
    }

    public AbstractException(String platformName, int platformErrorCode, String platformErrorMsg, String errorMsg, int errorCode, Throwable
            cause) {
        // The same errorMsg is kept both as the Throwable message and in the record.
        super(errorMsg, cause);
        platformErrorInfo = new PlatformError();
        platformErrorInfo.setPlatformName(platformName);
        platformErrorInfo.setPlatformErrorCode(platformErrorCode);
        platformErrorInfo.setPlatformErrorMsg(platformErrorMsg);
        platformErrorInfo.setErrorMsg(errorMsg);
        // 0 is the sentinel for no explicit code: an errorCode of 42 is stored as 42, while 0
        // stores whatever the subclass's getErrorCode returns. That call runs before the subclass
        // constructor body, so subclass instance fields still hold their default values when it is
        // made.
        if (errorCode != 0) {
            platformErrorInfo.setErrorCode(errorCode);
        } else {
            platformErrorInfo.setErrorCode(getErrorCode());
        }
    }

    /**
     * Supplies the fallback error code that is recorded when a constructor receives 0.
     */
    public abstract int getErrorCode();

    public String getErrorMsg() {
        return platformErrorInfo.getErrorMsg();
    }

    public String getPlatformName() {
        return platformErrorInfo.getPlatformName();
    }

    public int getPlatformErrorCode() {
        return platformErrorInfo.getPlatformErrorCode();
    }

    @Override
    public String toString() {
        return platformErrorInfo.toString();
    }

    /**
     * Returns the record itself, so changes made through its setters show up in this exception's
     * getters and toString.
     */
    public PlatformError getPlatformErrorInfo() {
        return platformErrorInfo;
    }

    public String getPlatformErrorMsg() {
        return platformErrorInfo.getPlatformErrorMsg();
    }

    public static class PlatformError implements Parcelable {

        /**
         * Used both as the field default and by each constructor that takes no platform code.
         */
        public final static int DEFAULT_PLATFORM_ERROR_CODE = 123456;
        public final static Creator<PlatformError> CREATOR = new Creator<PlatformError>() {
            @Override
            public PlatformError createFromParcel(Parcel source) {
                return new PlatformError(source);
            }

            @Override
            public PlatformError[] newArray(int size) {
                return new PlatformError[size];
            }
        };
        private int errorCode;
        private String errorMsg;
        /**
         * These defaults last only until the outer constructor's setters run, and those setters
         * may replace them with null.
         */
        private String platformName = "";
        private int platformErrorCode = DEFAULT_PLATFORM_ERROR_CODE;
        private String platformErrorMsg = "";

        public PlatformError() {
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them (int, string, string,
         * int, string). Changing one side without the other shifts every later field.
         */
        protected PlatformError(Parcel in) {
            errorCode = in.readInt();
            errorMsg = in.readString();
            platformName = in.readString();
            platformErrorCode = in.readInt();
            platformErrorMsg = in.readString();
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public String getPlatformName() {
            return platformName;
        }

        public void setPlatformName(String platformName) {
            this.platformName = platformName;
        }

        public int getPlatformErrorCode() {
            return platformErrorCode;
        }

        public void setPlatformErrorCode(int platformErrorCode) {
            this.platformErrorCode = platformErrorCode;
        }

        public String getPlatformErrorMsg() {
            return platformErrorMsg;
        }

        public void setPlatformErrorMsg(String platformErrorMsg) {
            this.platformErrorMsg = platformErrorMsg;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(errorCode);
            dest.writeString(errorMsg);
            dest.writeString(platformName);
            dest.writeInt(platformErrorCode);
            dest.writeString(platformErrorMsg);
        }

        @Override
        public String toString() {
            return "PlatformError{" +
                    "errorCode=" + errorCode +
                    ", errorMsg='" + errorMsg + '\'' +
                    ", platformName='" + platformName + '\'' +
                    ", platformErrorCode=" + platformErrorCode +
                    ", platformErrorMsg='" + platformErrorMsg + '\'' +
                    '}';
        }
    }
}
