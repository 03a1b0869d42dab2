/*
 * Reuses the Honeywell HDRP Performance Series driver, changing only the login version it reports.
 * Its provider declares a custom-port protocol whose default port is the media port, 2000.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraOpenEyeOeSeries extends CameraHoneywellHdrpPerformanceSeries  {
  final static int CAPABILITIES = 17;
  public final static String CAMERA_OPENEYE_OE_SERIES = "OpenEye OE Series";
  static final int DEFAULT_PORT = 2000;
  
  public CameraOpenEyeOeSeries(CameraProviderInterface creator,
      String strUrlRoot, String strUsername, String strPassword) {
    super(creator, strUrlRoot, strUsername, strPassword);
  }
  
  @Override
  byte getLoginVersion() {
    // Replaces the login version byte the inherited login code uses.
    return 0xc;
  }
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModelName) {
      super(
              strCategory,
              strModelName,
              CAPABILITIES);
    }
    
    @Override
    public String getComment() {
      // With the values below, this reads "The default Media Port is 2000."
      return String.format("The default %1$s is %2$d.", this.getPortLabel(), getDefaultPort());
    }
    
     @Override
    public CameraProviderInterface.PROTOCOL getProtocol() {
      return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
    }
     
    @Override
     public int getDefaultPort() {
      return DEFAULT_PORT;
    }
    
    @Override
    public String getPortLabel() {
      return "Media Port";
    }    
  }  
}
