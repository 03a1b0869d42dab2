package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Describes one make/model a driver serves and creates its driver. CameraFactory registers one
 * provider per make/model name.
 */
public interface CameraProviderInterface
{
	/** How the address of a camera is entered. */
	public enum PROTOCOL { CUSTOM_PORT, GENERIC_URL, WEB_HOST_PORT, P2P }

	public String getCameraMakeModel();
	public String getCategory();
	public boolean hasCapability(int iCheckCapability);
	public boolean isDvr();
	public CompatibleMakeModel[] getCompatibleMakeModels();
	public int getDefaultPort();
	public String getPortLabel();
	public PROTOCOL getProtocol();
	public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance);
	public String getComment();
	public int getPortOverrideCount();
	public String getPortOverrideName(int iIndex);
	public String getDriverProblemString();
	public boolean supportsCamera(String strCameraMakeModel);

	/**
	 * An alias: _strMakeModel of make _strMake is served by the provider registered as
	 * _strMakeModelCompatible.
	 */
	public static class CompatibleMakeModel
	{
		public final String _strMake;
		public final String _strMakeModel;
		public final String _strMakeModelCompatible;

		//-------------------------------------------------
		public CompatibleMakeModel(String strMake, String strMakeModel, String strMakeModelCompatible)
		{
			_strMake = strMake;
			_strMakeModel = strMakeModel;
			_strMakeModelCompatible = strMakeModelCompatible;
		}
	}

	/**
	 * Defaults for a provider that answers everything else itself: a DVR when it has the
	 * multi-channel bit, on HTTP port 80, with no aliases.
	 */
	public static abstract class Stub implements CameraProviderInterface
	{
		//-------------------------------------------------
		public boolean isDvr() { return hasCapability(16); }

		//-------------------------------------------------
		public int getDefaultPort() { return 80; }

		//-------------------------------------------------
		public String getPortLabel() { return null; }

		//-------------------------------------------------
		public CompatibleMakeModel[] getCompatibleMakeModels() { return null; }
	}

	/**
	 * Provider nested in its driver class. The driver is the enclosing class, created through its
	 * (CameraProviderInterface, String urlRoot, String user, String pass) constructor with this
	 * provider; the aliases come from the driver's static getCompatibleMakeModels().
	 */
	public static abstract class ClassStub extends Stub
	{
		static final String TAG = ClassStub.class.getSimpleName();

		private final String _strCategory;
		private final String _strCameraMakeModel;
		protected int _iCapabilities;

		//-------------------------------------------------
		public ClassStub(String strCategory, String strCameraMakeModel, int iCapabilities)
		{
			_strCategory = strCategory;
			_strCameraMakeModel = strCameraMakeModel;
			_iCapabilities = iCapabilities;
		}

		//-------------------------------------------------
		public String getCameraMakeModel() { return _strCameraMakeModel; }

		//-------------------------------------------------
		public String getCategory() { return _strCategory; }

		//-------------------------------------------------
		public boolean hasCapability(int iCheckCapability) { return CameraCapability.hasCapability(_iCapabilities, iCheckCapability); }

		//-------------------------------------------------
		public PROTOCOL getProtocol() { return PROTOCOL.WEB_HOST_PORT; }

		//-------------------------------------------------
		public String getComment() { return null; }

		//-------------------------------------------------
		public int getPortOverrideCount() { return 0; }

		//-------------------------------------------------
		public String getPortOverrideName(int iIndex) { return null; }

		//-------------------------------------------------
		public String getDriverProblemString() { return null; }

		//-------------------------------------------------
		public boolean supportsCamera(String strCameraMakeModel) { return _strCameraMakeModel.equals(strCameraMakeModel); }

		//-------------------------------------------------
		/**
		 * The camera instance is left to the caller: CameraFactory.createCamera sets it on the
		 * result. Null when the driver cannot be made.
		 */
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
		{
			CameraInterface output = null;
			Class<?> driverClass = getClass().getEnclosingClass();
			try
			{
				output = (CameraInterface) driverClass.getConstructor(CameraProviderInterface.class, String.class, String.class, String.class)
						.newInstance(this, strUrlRoot, strUsername, strPassword);
			}
			catch (InvocationTargetException ex)
			{
				Log.e(TAG, "creating " + driverClass + " failed", ex.getCause());
			}
			catch (ReflectiveOperationException ex)
			{
				Log.e(TAG, "cannot create the driver of " + getClass(), ex);
			}
			return output;
		}

		//-------------------------------------------------
		/**
		 * The driver class's own public static getCompatibleMakeModels(), or null when it has
		 * none.
		 */
		@Override
		public CompatibleMakeModel[] getCompatibleMakeModels()
		{
			CompatibleMakeModel[] output = null;
			Class<?> driverClass = getClass().getEnclosingClass();
			try
			{
				Method method = driverClass.getDeclaredMethod("getCompatibleMakeModels");
				output = (CompatibleMakeModel[]) method.invoke(null);
			}
			catch (NoSuchMethodException ex)
			{
				// no aliases
			}
			catch (ReflectiveOperationException ex)
			{
				Log.e(TAG, "getCompatibleMakeModels of " + driverClass + " failed", ex);
			}
			return output;
		}
	}
}
