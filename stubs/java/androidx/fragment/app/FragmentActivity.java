/*
 * Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment, left out of the build:
 * the pom drops play-services-basement's dependencies). Nothing in the project uses it; the real
 * Task API's activity-scoped listeners (Task.addOnCompleteListener(Activity, ...)) ask whether an
 * activity is one, and need the class to exist to get the answer "no" for a plain Activity.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
