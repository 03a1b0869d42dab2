/*
 * Checks the camera factory singleton: its category lists, a sorted name list that merges
 * compatible aliases with registered make/models, the alias-to-make/model map, and driver creation
 * by name or by alias. createFactory registers three providers on the shared singleton and resets
 * its merged list, so every test that calls it, and any later test in the same JVM, sees that
 * state. The last test walks the whole merged list and requires each name to create a driver whose
 * provider is the name's own or, for a pure alias, its target's.
 */
package com.obmetra.webcamdrivers.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmetra.webcamdrivers.cameras.impl.CameraAxis;
import com.obmetra.webcamdrivers.cameras.impl.CameraSony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraFactoryTest
{
	//-------------------------------------------------
	/**
	 * The factory is used as its singleton (the alias list is built from it): the providers under
	 * test are added to it where missing.
	 */
	CameraFactory createFactory()
	{
		CameraFactory factory = CameraFactory.getSingleton();
		synchronized (factory)
		{
			// The RTSP provider is the last of the three added, so finding it means all three are
			// already registered; the check keeps repeated calls from adding duplicates.
			if (factory.getProvider(CameraAxis.CAMERA_AXIS_RTSP_CAM) == null)
			{
				factory.addProvider(new CameraSony.CameraProvider("Sony", CameraSony.CAMERA_SONY_IP_CAM));
				factory.addProvider(new CameraAxis.CameraProvider("Axis", CameraAxis.CAMERA_AXIS_IP_CAM));
				factory.addProvider(new CameraAxis.CameraProvider("Axis", CameraAxis.CAMERA_AXIS_RTSP_CAM));
				// The merged list field is reset so it is built again with the providers just
				// added; a list built earlier would lack them.
				factory._arrSortedMakeModelsWithCompatibles = null;
			}
		}
		return factory;
	}

	//-------------------------------------------------
	@Test
	public void listsCategoriesAndCompatibleAliases()
	{
		CameraFactory factory = createFactory();
		assertTrue(Arrays.asList(factory.getCameraCategories(false)).containsAll(Arrays.asList("Axis", "Sony")));
		// sorted without regard to case
		List<String> listAxis = Arrays.asList(factory.getCategoryMakeModels("Axis"));
		assertTrue(listAxis.indexOf(CameraAxis.CAMERA_AXIS_IP_CAM) < listAxis.indexOf(CameraAxis.CAMERA_AXIS_RTSP_CAM));
		// An unknown category gives null rather than an empty array, so callers must check for
		// null.
		assertNull(factory.getCategoryMakeModels("No Such Brand"));

		// aliases join the sorted list and their makes the categories; a repeated alias once
		String[] arrAll = factory.getSortedMakeModelsWithCompatibles();
		assertEquals(1, Arrays.stream(arrAll).filter("Axis P3344"::equals).count());
		assertTrue(Arrays.asList(arrAll).containsAll(Arrays.asList("GTC SNC series", "Axis M3106", "Sony IP Camera")));
		assertTrue(Arrays.asList(factory.getCompatibleCameraCategories()).contains("GTC"));
		// The alias maps to the make/model that serves it, here the IP-camera provider registered
		// in createFactory.
		assertEquals(CameraSony.CAMERA_SONY_IP_CAM, factory.getMapTypeToCompatibleType().get("GTC SNC series"));
		// the plain lists stay without aliases
		assertFalse(Arrays.asList(factory.getCameraMakeModels(false)).contains("GTC SNC series"));
	}

	//-------------------------------------------------
	@Test
	public void createsDriversByNameAndByAlias()
	{
		CameraFactory factory = createFactory();
		// The URL has no scheme and a trailing slash, and the name is only an alias, so this
		// covers both alias lookup and URL normalising.
		CameraInterface camera = factory.createCamera(null, "GTC SNC series", "cam.test:8080/", "u", "p", "2");
		assertTrue(camera instanceof CameraSony);
		assertEquals(CameraSony.CAMERA_SONY_IP_CAM, camera.getProvider().getCameraMakeModel());
		assertEquals("http://cam.test:8080", camera.getUrlWebAdmin().substring(0, camera.getUrlWebAdmin().length() - 1));
		assertEquals("2", camera.getCamInstance());

		assertTrue(factory.createCamera(null, CameraAxis.CAMERA_AXIS_RTSP_CAM, "http://h", null, null, null) instanceof CameraAxis);
		// An unknown name and a null name both give null rather than an exception.
		assertNull(factory.createCamera(null, "No Such Camera", "http://h", null, null, null));
		assertNull(factory.createCamera(null, null, "http://h", null, null, null));
	}

	//-------------------------------------------------
	@Test
	public void everyRegisteredNameCreatesItsDriver()
	{
		// The singleton is used as is; if createFactory ran earlier in the same JVM, its three
		// providers are in this list too.
		CameraFactory factory = CameraFactory.getSingleton();
		String[] arrMakeModels = factory.getSortedMakeModelsWithCompatibles();
		// More than 500 names shows the full registry was loaded, not only the few providers added
		// by the tests.
		assertTrue(arrMakeModels.length > 500);
		for (String strMakeModel : arrMakeModels)
		{
			CameraInterface camera = factory.createCamera(null, strMakeModel, "http://cam.test", "u", "p", "1");
			assertNotNull(strMakeModel, camera);
			// an alias resolves to the provider it names
			String strCompatible = factory.getMapTypeToCompatibleType().get(strMakeModel);
			// Expected provider: the alias target when the name has no provider of its own,
			// otherwise the name itself, so a name that is both registered and an alias keeps its
			// own provider.
			CameraProviderInterface provider = factory.getProvider(strCompatible != null && factory.getProvider(strMakeModel) == null ? strCompatible : strMakeModel);
			assertEquals(strMakeModel, provider.getCameraMakeModel(), camera.getProvider().getCameraMakeModel());
		}
		// brands as categories, the generic names together
		assertTrue(Arrays.asList(factory.getCategoryMakeModels("CNB")).contains("CNB Network Camera"));
		// The leading space is part of both the category and the name and must be passed as it
		// stands.
		assertTrue(Arrays.asList(factory.getCategoryMakeModels(" Generic URL")).contains(" Generic RTSP over TCP (w/SSL)"));
		// The compatible list of a brand holds the aliases filed under that make.
		assertTrue(Arrays.asList(factory.getCompatibleCategoryMakeModels("Axis")).contains("Axis P1346"));
	}
}
