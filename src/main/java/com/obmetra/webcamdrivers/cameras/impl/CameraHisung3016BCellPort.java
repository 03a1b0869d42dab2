/*
 * Describes a DVR model family reached through a separate "Cell Port", defaulting to TCP 34599.
 * All connection and imaging behaviour is inherited from the parent class. This class only swaps
 * the default port and supplies provider metadata and a make/model list.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHisung3016BCellPort extends CameraZmodo8104UVMobilePort {

  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    // Every listed make and model is mapped to the same cell-port model name.
    return new CameraProviderInterface.CompatibleMakeModel[] {
        new CameraProviderInterface.CompatibleMakeModel("LuxVision", "LuxVision LVDVR16N w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
        new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS LX ZEUSHD w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
        new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS SHANGRI-LA w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
        new CameraProviderInterface.CompatibleMakeModel("Surway", "Surway SEDVR-63xx w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
        new CameraProviderInterface.CompatibleMakeModel("Anran", "Anran AR-VDB221 w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
        new CameraProviderInterface.CompatibleMakeModel("MHK", "MHK A8616 w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
        new CameraProviderInterface.CompatibleMakeModel("Axycam", "Axycam AX-088H w/ Cell Port", CAMERA_HISUNG_DVR_CELL) };
  }

  public CameraHisung3016BCellPort(final CameraProviderInterface _provider, final String _strUrlRoot, final String strUsername,
      final String strPassword) {
    super(_provider, _strUrlRoot, strUsername, strPassword);
    // The assignment comes after the super call, so this class's port replaces any value the
    // parent constructor stored in _iDefaultPort.
    _iDefaultPort = DEFAULT_PORT;
  }

  static final String TAG = CameraHisung3016BCellPort.class.getSimpleName();

  public static final String CAMERA_HISUNG_DVR_CELL = "HISUNG 3016B DVR w/ Cell Port";

  public static final String CAMERA_DVR9008HV_CELL = "DVR-9008HV w/ Cell Port";

  public static final String CAMERA_SWANN_DVR8_1425_CELL = "Swann DVR8-1425 w/ Cell Port";

  /**
   * Passed unchanged to the provider base class.
   */
  static final int CAPABILITIES = 17;

  static final int DEFAULT_PORT = 34599;

  public static class CameraProvider extends CameraProviderInterface.ClassStub {

    public CameraProvider(final String strCategory, final String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }

    @Override
    public String getComment() {
      // Built from the overridable label and port methods, so it reads "Default Cell Port is
      // 34599" unless a subclass changes either one.
      return "Default " + getPortLabel() + " is " + getDefaultPort();
    }

    @Override
    public CameraProviderInterface.PROTOCOL getProtocol() {
      return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
    }

    @Override
    public String getPortLabel() {
      return "Cell Port";
    }

    @Override
    public int getDefaultPort() {
      return DEFAULT_PORT;
    }
  }
}
