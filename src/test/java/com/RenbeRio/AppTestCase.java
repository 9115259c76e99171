package com.RenbeRio;

import android.content.Context;

import com.RenbeRio.example.TruBoxExample;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the app and the device as the example does, with a fresh SDK for
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final String PIN = "1234";

	protected Context context;

	@Before
	public void startTheApp() throws Exception {
		// One app process keeps its first Context; each test here has a new one.
		clearStatic(TruBoxDatabase.class, "mTruBoxPasswordGenrator");
		clearStatic(TruBoxEncryptionPreference.class, "mEncryptionPreference");
		// isGenerated is static, so it carries over from the previous test unless reset here.
		TruBoxPasswordGenrator.isGenerated = false;

		// Sets the device id, user name and free space before the SDK initialises with this
		// Context.
		context = TruBoxExample.startTheApp();
		TruBoxDatabase.initialiseTruBoxDatabase(context);
	}

	private static void clearStatic(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
