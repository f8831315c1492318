// Stand-in: an outside class the activity calls once it is created; nothing in the sources says
// what it does, so it does nothing.
package unnamed;

import android.app.Activity;

public class u5104
{
    public static void 三(Activity activity)
    {
    }
}
