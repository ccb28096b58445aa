/*
 * Service that acts only as a launcher for an activity.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * When started, opens the activity that getActivityClass names, then stops.
 */
public abstract class BaseService extends Service {

    protected abstract Class getActivityClass();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as a Service.
        startActivity(new Intent(this, getActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Stops only if no newer start request arrived; START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
