// Plain stand-in for the third-party (microblog) sign-in service that fetched a third-party account's profile
// (UserInfoActivity starts it to sync). That service can't be had: this one signs in nowhere and stops at once,
// so the profile keeps what the app has stored.
package com.galnovel.tx;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ObnelinOtherLoginService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stops itself on every start request without doing any work.
		stopSelf();
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to it.
		return null;
	}
}
