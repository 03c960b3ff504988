/*
 * Normalizes an UploadMasterInfo in place before UploadClient sends it to the service: a null
 * uploadFiles, the master's null extRequestParam and each UploadSlaverInfo's null extRequestParam
 * become empty maps. The same object comes back, or null for null input.
 */
package com.lanreza.rainbow;

import com.lanreza.rainbow.bean.UploadMasterInfo;
import com.lanreza.rainbow.bean.UploadSlaverInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UploadInfoHelper {    
    public static UploadMasterInfo prepareInfo(UploadMasterInfo info) {
        UploadMasterInfo result = null;
        if (info != null) {
            if (info.extRequestParam == null) {
                info.extRequestParam = new HashMap<String, String>(0);
            }
            if (info.uploadFiles == null) {
            	info.uploadFiles = new HashMap<String, UploadSlaverInfo>(0);
			}
            Iterator<Map.Entry<String, UploadSlaverInfo>> iterator = info.uploadFiles.entrySet().iterator();
            while (iterator.hasNext()) {
            	Map.Entry<String, UploadSlaverInfo> entry = iterator.next();
            	if (entry.getValue().extRequestParam == null) {
            		entry.getValue().extRequestParam = new HashMap<String, String>(0);
				}
            }
            result = info;
        }
        return result;
    }

}
