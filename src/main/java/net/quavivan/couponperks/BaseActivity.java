/*
 * Base of the app's screens: onCreate records the screen in sharedInstance, where each newer
 * screen replaces the one before, then shows the layout that the subclass names in getLayoutID.
 */
package net.quavivan.couponperks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Every screen shows the layout that getLayoutID names and offers the Settings menu item.
 */
public abstract class BaseActivity extends Activity
{
	protected static BaseActivity sharedInstance;

	protected abstract int getLayoutID();

	/**
	 * The most recently created screen, whose resources, files and preferences CouponManager and
	 * the SOAP requests use.
	 */
	public static BaseActivity getSharedInstance()
	{
		return sharedInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sharedInstance = this;
		setContentView(getLayoutID());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add("Settings");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The item is not checked, so any menu choice opens Settings; returning true marks the
		// choice as handled.
		startActivity(new Intent(this, SettingsActivity.class));
		return true;
	}
}
