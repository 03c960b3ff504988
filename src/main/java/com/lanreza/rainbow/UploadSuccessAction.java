/*
 * Post-upload action contract; UploadClient registers implementations with the service by class
 * name, and results come back through Callback2.onComplete.
 */
package com.lanreza.rainbow;

import com.lanreza.rainbow.bean.UploadMasterInfo;

public interface UploadSuccessAction {
	public interface Callback2 {
		void onComplete(UploadMasterInfo uploadMasterInfo, String result);
	}
	public void execute(UploadMasterInfo uploadMasterInfo, Callback2 callback);
	public void executeWithArg(UploadMasterInfo uploadMasterInfo, String arg, Callback2 callback);
}
