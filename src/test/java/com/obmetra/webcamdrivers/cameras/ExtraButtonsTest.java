/*
 * Checks that an extra-button label takes its text from the app's resources and that an override
 * replaces that text until it is set back to null.
 */
package com.obmetra.webcamdrivers.cameras;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtraButtonsTest
{
	//-------------------------------------------------
	@Test
	public void descriptionComesFromResourcesUntilOverridden()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		// Index 1 of the light label set is the light-on label.
		ExtraButtons.EXTRA_LABEL label = ExtraButtons.getExtraButtonLabel(ExtraButtons.g_extraLabelsLight, 1);
		assertEquals(ExtraButtons.EXTRA_LABEL.LIGHT_ON, label);
		assertEquals("Light on", label.getDescription(ctx));

		label.setDescriptionOverride("Porch lamp");
		try
		{
			// While an override is set it is returned and the second argument is not used.
			assertEquals("Porch lamp", label.getDescription(ctx, "ignored"));
		}
		finally
		{
			// The label is a shared static constant, so the override is cleared in finally even
			// when the assertion fails, or later tests would see it.
			label.setDescriptionOverride(null);
		}
		assertEquals("Light on", label.getDescription(ctx));
	}
}
