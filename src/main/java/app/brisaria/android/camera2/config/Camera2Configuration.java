/*
 * Wraps one Camera2 device's CameraCharacteristics as the app's Configuration. The constructor
 * stores the device id and its characteristics, capability list, stream configuration map and
 * white-balance modes, then calls readCameraParameters, which uses the lookup tables below to
 * register the supported focus and white-balance modes in the superclass. Size queries turn the
 * stream map's or thumbnail list's Size arrays into Dimension lists, capability checks map the
 * app's enum to a Camera2 constant and search the device's list, and rotation helpers depend on
 * the lens facing.
 */
package app.brisaria.android.camera2.config;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.camera2.Camera2Utils;
import app.brisaria.android.capture.CaptureSettings.AFMode;
import app.brisaria.android.capture.CaptureSettings.AWBMode;
import app.brisaria.android.capture.Configuration;
import app.brisaria.android.capture.Dimension;

import java.util.ArrayList;
import java.util.HashMap;

import static android.hardware.camera2.CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES;
import static android.hardware.camera2.CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_EDOF;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_OFF;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_OFF;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_SHADE;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_TWILIGHT;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT;

public class Camera2Configuration extends Configuration {
	private final String TAG = Camera2Configuration.class.getCanonicalName();
	private final String id;
	private final CameraCharacteristics characteristics;
	private final int[] capabilities;
	private final StreamConfigurationMap configurationMap;
	/**
	 * Raw Camera2 white-balance constants the device reports, kept for getFirstSupportedAWB.
	 */
	private int[] AWBModes;
	
	
	/**
	 * Only MANUAL_SENSOR has an entry, so isSupported returns false for every other capability.
	 */
	private final HashMap<Capabillities, Integer> CONVERT_CAPABILITIES = new HashMap<Capabillities, Integer>(){{
		put(Capabillities.MANUAL_SENSOR, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
	}};
	
	/**
	 * Camera2 focus-mode constants that have no entry here come back as null from get in
	 * addSuportedAFModes.
	 */
	private final HashMap<Integer, AFMode> CONVERT_AFMODES = new HashMap<Integer, AFMode>(){{
		put(CONTROL_AF_MODE_OFF, AFMode.FIXED);
		put(CONTROL_AF_MODE_AUTO, AFMode.AUTO);
		put(CONTROL_AF_MODE_CONTINUOUS_PICTURE, AFMode.CONTINUOUS_PICTURE);
		put(CONTROL_AF_MODE_EDOF, AFMode.EDOF);
	}};
	
	private final HashMap<Integer, AWBMode> CONVERT_AWBMODES = new HashMap<Integer, AWBMode>(){{
		put(CONTROL_AWB_MODE_AUTO, AWBMode.AUTO);
		put(CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, AWBMode.CLOUDY_DAYLIGHT);
		put(CONTROL_AWB_MODE_DAYLIGHT, AWBMode.DAYLIGHT);
		put(CONTROL_AWB_MODE_FLUORESCENT, AWBMode.FLUORESCENT);
		put(CONTROL_AWB_MODE_INCANDESCENT, AWBMode.INCANDESCENT);
		put(CONTROL_AWB_MODE_OFF, AWBMode.OFF);
		put(CONTROL_AWB_MODE_SHADE, AWBMode.SHADE);
		put(CONTROL_AWB_MODE_TWILIGHT, AWBMode.TWILIGHT);
		put(CONTROL_AWB_MODE_WARM_FLUORESCENT, AWBMode.WARM_FLUORESCENT);
	}};
	
	/**
	 * The fields must be assigned before readCameraParameters runs, because it reads
	 * characteristics.
	 */
	public Camera2Configuration(CameraManager manager, String id) throws CameraAccessException {
		super();
		this.id = id;
		this.characteristics = manager.getCameraCharacteristics(id);
		this.capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
		this.configurationMap = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		this.AWBModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
		readCameraParameters();
	}
	
	   @Override
	   public int getSensorToDeviceRotation(int degrees, int cameraId) {
           return Camera2Utils.sensorToDeviceRotation(degrees, characteristics, cameraId);
    }
	   
	@Override
	public int getPreviewRotation(int degree) {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        // The 360 offset keeps the value non-negative before the modulo: with a front lens, 90
        // becomes 450 % 360 = 90, and with any other facing, 90 becomes 270.
        degree = (facing == CameraCharacteristics.LENS_FACING_FRONT) ? 360 + degree : 360 - degree;
        return degree % 360;
    }
	
	private void addSuportedAFModes(int[] modes) {
		for (int mode : modes) {
			// Each reported mode is looked up in CONVERT_AFMODES, and the result is passed on even
			// when the lookup gives null.
			addSupportedFocusMode(CONVERT_AFMODES.get(mode));
		}
	}
	
	private void addSuportedAWBModes(int[] modes) {
		for (int mode : modes) {
			addSupportedAWBMode(CONVERT_AWBMODES.get(mode));
		}
	}
	
	/**
	 * Registers the modes with the superclass and reads the focus-distance calibration. If that
	 * key is absent, focusCalibration keeps whatever the superclass set.
	 */
	protected void readCameraParameters() {
		addSuportedAFModes(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
		addSuportedAWBModes(characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES));
		
		Integer hyperFocal = characteristics.get(LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
		if (hyperFocal != null) {
			this.focusCalibration = FocusCalibration.getFocusCalibration(hyperFocal);
		}
	}
	
	/**
	 * Linear scan of the array; an empty array gives false.
	 */
	private boolean containsKey(int[] data, int key) {
		for (int x : data) {
			if (x == key) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isSupported(Capabillities capabillity) {
		// The enum value is turned into its Camera2 constant, and that constant is searched for in
		// the device's capability array. For example, MANUAL_SENSOR is true only when
		// REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR is in that array.
		Integer capabillityInt = CONVERT_CAPABILITIES.get(capabillity);
		if (capabillityInt != null) {
			return containsKey(capabilities, capabillityInt);
		}
		BrisariaLogger.d(TAG, "Could not find capability " +capabillity);
		return false;
	}

	@Override
	public ArrayList<app.brisaria.android.capture.Dimension> getOutputSizes(int format) {
		return toDimensionArray(configurationMap.getOutputSizes(format));
	}
	
	@Override
	public ArrayList<app.brisaria.android.capture.Dimension> getPreviewSizes() {
		// Sizes for the SurfaceTexture class are the ones a preview texture can receive.
		return toDimensionArray(configurationMap.getOutputSizes(SurfaceTexture.class));
	}
	
	/**
	 * Builds one Dimension per Size and keeps the camera's order.
	 */
	private ArrayList<app.brisaria.android.capture.Dimension> toDimensionArray(Size[] sizes) {
		ArrayList<app.brisaria.android.capture.Dimension> list = new ArrayList<app.brisaria.android.capture.Dimension>();
		for (Size size : sizes) {
			list.add(new app.brisaria.android.capture.Dimension(size.getWidth(), size.getHeight()));
		}
		return list;
	}

	@Override
	public ArrayList<Dimension> getThumbnailSizes() {	
		return toDimensionArray(characteristics.get(JPEG_AVAILABLE_THUMBNAIL_SIZES));	
	}


	/**
	 * Returns the first of the caller's modes that the device also lists, so the caller's order
	 * sets the preference. For example, given {AUTO, DAYLIGHT} on a device listing only DAYLIGHT,
	 * it returns DAYLIGHT. If no mode matches, it returns -1.
	 */
	public int getFirstSupportedAWB(int[] modes) {
		for (int mode: modes) {
			if (Utils.indexOf(AWBModes, mode) > -1) {
				return mode;
			}
		}
		return -1;
	}
}
