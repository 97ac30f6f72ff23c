/*
 * Stand-in for the support library's activity base (its shrunk name, as GameActivity extends it):
 * the plain Android Activity does its work.
 */
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
