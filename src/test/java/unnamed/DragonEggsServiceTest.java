/*
 * Builds the service and sends it one start command with flags 0 and start id 1. It then reads the
 * next activity launch recorded on the application and the service's stopped-by-itself flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.synetro.dragoneggs.DragonEggsFragmentActivity;
import com.synetro.dragoneggs.DragonEggsService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The started service opens the activity and stops itself. */
public class DragonEggsServiceTest extends AppTestSupport {

    @Test
    public void startingOpensTheActivityAndStops() {
        DragonEggsService service = Robolectric.buildService(DragonEggsService.class).create().startCommand(0, 1).get();
        assertEquals(DragonEggsFragmentActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
