/*
 * Appends location samples as track points to a sequence's GPX file and reads header values back
 * out of that file. Each log call queues a LocationWriter on a single-thread executor. Each writer
 * holds a static lock while it works. On first use it creates the file with a filled-in header and
 * the closing tags. It then seeks back over the closing tags and writes the new point followed by
 * those tags again, so after every write the file ends with the closing tags. The readers do not
 * parse XML: they scan the file one whitespace token at a time and strip brackets and slashes.
 * After stop(), further log calls are dropped with a debug message.
 */
package com.brisaria.sdk.internal.gpx;

import android.location.Location;

import com.brisaria.sdk.MAPFileManager;
import com.brisaria.sdk.MAPLocation;
import com.brisaria.sdk.MAPOrganization;
import com.brisaria.sdk.internal.MAPUtilsInternal;
import com.brisaria.sdk.internal.BrisariaLogger;
import com.brisaria.sdk.sequences.MAPSequence;
import com.brisaria.sdk.user.MAPUser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GpxFileLogger {

    public final String TAG = GpxFileLogger.class.getCanonicalName();


    /**
     * This copy, not the one in GpxConstants, stamps each trkpt time and parses the header time in
     * getGPXDate. Both of those uses run inside synchronized(lock), because SimpleDateFormat is
     * not thread-safe.
     */
    private static final DateFormat GPX_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static final DateFormat GPX_LOCAL_DATEFORMAT = new SimpleDateFormat("yyyy:MM:dd");

    static {
        // UTC makes the literal Z in the pattern correct, both when writing point times and when
        // parsing them back.
        GPX_DATEFORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * With exactly one worker thread, queued points are written in submission order. The queue
     * holds at most 128 pending writers. Past that, submit hands the task to Rejections, which
     * only logs it, so the point is lost and the caller sees no exception.
     */
    private final ThreadPoolExecutor taskExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128), new Rejections());

    private File trackFile;
    private MAPSequence mapSequence;
    private MAPUser mapUser;
    /**
     * Set to true only after a point has been written through to the file. It stays false if every
     * write fails with an IOException.
     */
    private boolean hasStartedWritingLocations = false;

    /**
     * Opens an existing sequence. The file picked is the first directory entry that matches
     * FILTER_GPX. Any failure here is swallowed, for example no match (an index out of range) or
     * an unreadable directory, and trackFile then stays null. In that case the readers below hit
     * an exception and return their fallbacks, so the user is built with a null name and a null
     * key.
     */
    public GpxFileLogger(MAPSequence mapSequence) {
        try {
            // File.list gives no ordering guarantee, so if the directory holds several .gpx files,
            // which one is chosen is not fixed.
            trackFile = new File(mapSequence.getPath() + "/" + mapSequence.getDirectory().list(MAPFileManager.FILTER_GPX)[0]);
        } catch (Exception e) {
        }
        this.mapSequence = mapSequence;
        // This must come after trackFile is set, because getGPXUsername and getUserKey read from
        // that file.
        mapUser = new MAPUser(getGPXUsername(), getUserKey(), null);
    }

    /**
     * Starts a new recording named after the directory, so a directory "seq1" gives
     * "<path>/seq1.gpx". The file itself is only created when the first LocationWriter runs.
     */
    public GpxFileLogger(MAPSequence mapSequence, MAPUser user) {
        File file = new File(mapSequence.getPath() + "/" + mapSequence.getDirectory().getName() + ".gpx");
        this.mapSequence = mapSequence;
        this.mapUser = user;
        BrisariaLogger.d(TAG, "starting to log into " + file.getAbsolutePath());
        trackFile = file;
    }

    public boolean hasStartedWritingLocations(){
        return this.hasStartedWritingLocations;
    }

    /**
     * shutdown still lets writers that are already queued finish, but refuses new ones, which
     * log() then reports instead of submitting.
     */
    protected void stop() {
        this.taskExecutor.shutdown();
    }

    /**
     * The header creation time comes from the location's own timestamp. It only matters if this
     * write turns out to be the one that creates the file.
     */
    public void log(MAPLocation location) {
        if(!taskExecutor.isShutdown()) {
            this.taskExecutor.submit(new LocationWriter(location));
        }else{
            BrisariaLogger.d(TAG,"log called after executor shutdown!");
        }
    }

    /**
     * deviceTimeStamp, in milliseconds, only sets the header's metadata time. The trkpt time is
     * still taken from the location timestamp.
     */
    public void log(MAPLocation location, long deviceTimeStamp) {
        if(!taskExecutor.isShutdown()) {
            this.taskExecutor.submit(new LocationWriter(location,deviceTimeStamp));
        }else{
            BrisariaLogger.d(TAG,"log called after executor shutdown!");
        }
    }

    public File getTrackFile() {
        return trackFile;
    }

    /**
     * LocationWriter reads trackFile when it runs, not when it is queued, so writers already in
     * the queue also go to the new file.
     */
    protected void setTrackFile(File trackFile) {
        this.trackFile = trackFile;
    }

    /**
     * The lock is static, so writes and date parsing are serialized across every GpxFileLogger
     * instance, not just within one file. It also guards the static GPX_DATEFORMAT.
     */
    private static final Object lock = new Object();

    /**
     * This is an inner class, so it reads the enclosing logger's trackFile, mapSequence and
     * mapUser at the moment it runs.
     */
    class LocationWriter implements Runnable {
        private final MAPLocation location;
        private final GpxWriter gpxWriter;

        private final String TAG = LocationWriter.class.getSimpleName();

        public LocationWriter(MAPLocation location) {
            this.location = location;

            // The header text is built here, on the caller's thread, for every point. It is only
            // used when run finds that the file does not yet exist.
            this.gpxWriter = new GpxWriter(mapUser.getUsername(),
                    MAPUtilsInternal.getAppName(), "", location.getTimestamp());
            // The sequence date is updated on the caller's thread when the point is queued, not
            // when it is written. So it also changes for points that are later rejected or fail.
            mapSequence.setSequenceDate(location.getTimestamp());
        }

        public LocationWriter(MAPLocation location, long deviceTimeStamp) {
            this.location = location;
            this.gpxWriter = new GpxWriter(mapUser.getUsername(),
                    MAPUtilsInternal.getAppName(), "", new Date(deviceTimeStamp));
            mapSequence.setSequenceDate(location.getTimestamp());
        }


        /**
         * This text must match the last bytes of the file exactly, because run seeks back by its
         * length. It is ASCII, so its char length equals its byte length: 14 + 9 + 6 = 29.
         */
        private static final String FOOTER = "    </trkseg>\n" +
                "  </trk>\n" +
                "</gpx>";

        @Override
        public void run() {
            synchronized (lock) {
                try {
                    // A null location is ignored entirely: no file is created and the flag is not
                    // changed.
                    if (location != null) {
                        // This branch runs only for the first point written to a new file. It
                        // writes the header and footer so that the seek-back below has a footer to
                        // overwrite.
                        if (!trackFile.exists()) {
                            BrisariaLogger.d(TAG, "opening new Gpx Logfile: " + trackFile.getAbsolutePath());
                            if (!trackFile.getParentFile().exists()) {
                                trackFile.getParentFile().mkdirs();
                            }
                            trackFile.createNewFile();
                            BufferedWriter bufferedWriter = new BufferedWriter(
                                    new FileWriter(trackFile));
                            // initialize the header

                            String sequenceKey="";
                            // With no organization, or with the public one, the key stays "" and
                            // MAPPrivate is written as false.
                            boolean privateRepo = false;
                            MAPOrganization organization = mapSequence.getMapOrganization();
                            if (organization!=null && !organization.getKey().equals(MAPOrganization.PublicBrisaria.getKey())){
                                sequenceKey = organization.getKey();
                                privateRepo = organization.isPrivate_repository();
                            }
                            // The 14 arguments fill the 14 %s placeholders in GpxWriter's
                            // extensions in order. The first nine are app name, make, model,
                            // device UUID, direction offset, time zone, organization key, private
                            // flag and rig sequence UUID. After those come rig UUID, user key,
                            // sequence UUID, time offset and version. A bearing offset of -1 is
                            // written as empty text. A null value prints as the text "null". When
                            // the sequence has no key, a random UUID is generated and written only
                            // to the file.
                            bufferedWriter.write(String.format(gpxWriter.getHeader(),
                                    MAPUtilsInternal.getAppName(),      //app name
                                    mapSequence.getDevice().getMake(),  //device make
                                    mapSequence.getDevice().getModel(),  //device model
                                    mapSequence.getDevice().getUUID(),
                                    mapSequence.getBearingOffset()!=-1?mapSequence.getBearingOffset():"",

                                    "",
                                    sequenceKey,
                                    privateRepo,
                                    "",
                                    "",
                                    mapUser.getUserKey(),
                                    mapSequence.getSequenceKey()!=null?mapSequence.getSequenceKey():UUID.randomUUID().toString(),
                                    mapSequence.getTimeOffset(),
                                    MAPUtilsInternal.getAppVersion()
                            ));
                            // Writing the footer right after the header lets the first point take
                            // the same seek-and-overwrite path as every later one.
                            bufferedWriter.write(FOOTER);
                            bufferedWriter.flush();
                            bufferedWriter.close();
                        }
                        // This local shadows the field, so the MAPLocation fields below are
                        // reached through this.location.
                        Location location = this.location.getLocation();

                        // The point text ends with the same three closing lines as FOOTER, so the
                        // next write can again seek back exactly FOOTER.length() bytes.
                        String data =
                                "      <trkpt lat=\"" + location.getLatitude() + "\" " +
                                        "lon=\"" + location.getLongitude() + "\">\n" +
                                        "           <ele>" + location.getAltitude() + "</ele>\n" +
                                        "           <time>" + GPX_DATEFORMAT.format(new Date(this.location.getTimestamp().getTime())) + "</time>\n" +
                                        "       <extensions>\n"+
                                        "           <brisaria:MAPAccelerometerVector>\n" +
                                        "                   <x>" + this.location.getDeviceMotionX() + "</x>\n" +
                                        "                   <y>" + this.location.getDeviceMotionY() + "</y>\n" +
                                        "                   <z>" + this.location.getDeviceMotionZ() + "</z>\n" +
                                        "           </brisaria:MAPAccelerometerVector>\n" +
                                        "           <brisaria:MAPCompassHeading>\n" +
                                        "                   <AccuracyDegrees>" + this.location.getHeadingAccuracy() + "</AccuracyDegrees>\n" +
                                        "                   <TrueHeading>" + this.location.getTrueHeading() + "</TrueHeading>\n" +
                                        "                   <MagneticHeading>" + this.location.getMagneticHeading() + "</MagneticHeading>\n" +
                                        "           </brisaria:MAPCompassHeading>\n" +
                                        "           <brisaria:MAPDeviceAngle>\n" +
                                        "                   <pitch>" + this.location.getDevicePitch() + "</pitch>\n" +
                                        "                   <roll>" + this.location.getDeviceRoll() + "</roll>\n" +
                                        "                   <yaw>" + this.location.getDeviceYaw() + "</yaw>\n" +
                                        "           </brisaria:MAPDeviceAngle>\n" +
                                        "           <brisaria:MAPGPSAccuracyMeters>" + this.location.getLocation().getAccuracy() + "</brisaria:MAPGPSAccuracyMeters>\n" +
                                        "           <brisaria:MAPGPSSpeed>" + this.location.getLocation().getSpeed() + "</brisaria:MAPGPSSpeed>\n" +
                                        "           <brisaria:MAPOrientation>" + this.location.getLocation().getBearing() + "</brisaria:MAPOrientation>\n" +
                                        "       </extensions>\n"+
                                        "      </trkpt>\n" +
                                        "    </trkseg>\n" +
                                        "  </trk>\n" +
                                        "</gpx>";
                        // overwrite the footer with the new track point followed by a fresh footer
                        RandomAccessFile raf = new RandomAccessFile(trackFile, "rw");
                        // The file must end with FOOTER. For example, a 1000-byte file gives a
                        // seek to 971, and the write overwrites from there. Because the new text
                        // is longer than the footer, the file grows.
                        raf.seek(raf.length() - FOOTER.length());

                        // getBytes uses the platform default charset, the same one FileWriter used
                        // when it wrote the header.
                        raf.write(data.getBytes());
                        raf.close();
                        hasStartedWritingLocations = true;
                    }

                } catch (IOException e) {
                    // On an IOException the point is lost, the error is only printed, and
                    // hasStartedWritingLocations keeps its previous value.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs tasks rejected by the executor instead of throwing.
     */
    private static class Rejections implements RejectedExecutionHandler {
        private final String TAG = Rejections.class.getSimpleName();

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor exec) {
            BrisariaLogger.d(TAG, String.format("could not execute %s in executor %s", r, exec));
        }
    }


    /**
     * These private copies of the GpxConstants names are the keys the readers below search for.
     * They must match the element names in GpxWriter's header.
     */
    private static final String TAG_MAP_ORGANIZATION_KEY = "MAPOrganizationKey";
    private static final String TAG_MAP_PRIVATE = "MAPPrivate";
    private static final String TAG_MAP_VERSION_STRING = "MAPVersionString";
    private static final String TAG_MAP_SETTINGS_USER_KEY="MAPSettingsUserKey";
    private static final String TAG_MAP_SEQUENCE_UUID = "MAPSequenceUUID";
    private static final String TAG_MAP_APP_NAME_STRING = "MAPAppNameString";

    /**
     * A missing key gives null. Only "true", in any letter case, counts as private, and the public
     * flag is its negation. So MAPPrivate true gives (key, false, true).
     */
    public MAPOrganization getMAPOrganization(){
        String key = getStringFromGpxTag(TAG_MAP_ORGANIZATION_KEY,null);
        Boolean privateRepo = Boolean.parseBoolean(getStringFromGpxTag(TAG_MAP_PRIVATE,"false"));
        return new MAPOrganization(key,!privateRepo,privateRepo);
    }

    /**
     * Scanner splits on whitespace, so this matches single tokens, and the first token containing
     * tag wins. For example, "<brisaria:MAPPrivate>true</brisaria:MAPPrivate>" gives "true". A
     * value with spaces is cut, any "/" is removed, and an empty element returns "" rather than
     * fallback.
     */
    public String getStringFromGpxTag(String tag,String fallback){
        try {
            // An unreadable file is only logged, and the method falls through to return fallback.
            if (!getTrackFile().canRead()) {
                BrisariaLogger.d(TAG, "Can't read gpx file " + getTrackFile().getAbsolutePath());
            }else{
                Scanner scanner = new Scanner(getTrackFile());
                try {
                    while(scanner.hasNext()){
                        String line = scanner.next();
                        if(line.contains(tag)){
                            // replaceAll takes regular expressions. These patterns contain no
                            // regex metacharacters, so they match literally.
                            return line.replaceAll(NS_BRISARIA,"").replace(tag, "")
                                    .replaceAll("<","")
                                    .replaceAll(">","")
                                    .replaceAll("/","").trim();
                        }
                    }
                } finally {
                    scanner.close();
                }
            }
        } catch (Exception e) {
            // A null trackFile also ends up here, as a NullPointerException, and gives fallback.
            BrisariaLogger.e(TAG, "error", e);
        }
        return fallback;
    }

    /**
     * The first token containing "name" is returned. In files written by GpxWriter, that is the
     * author's <name> element, since no earlier token contains that text. The check is
     * case-sensitive, so "MAPAppNameString" does not match it.
     */
    public String getGPXUsername() {
        try {
            if (!getTrackFile().canRead()) {
                BrisariaLogger.d(TAG, "Can't read gpx file " + getTrackFile().getAbsolutePath());
            }else{
                Scanner scanner = new Scanner(getTrackFile());
                try {
                    while(scanner.hasNext()){
                        String line = scanner.next();
                        if(line.contains("name")){
                            return line.replace("name", "")
                                    .replaceAll("<","")
                                    .replaceAll(">","")
                                    .replaceAll("/","").trim();
                        }

                    }
                } finally {
                    scanner.close();
                }
            }
        } catch (Exception e) {
            BrisariaLogger.e(TAG, "error", e);
        }
        return null;
    }

    /**
     * Returns the header's metadata time, which is the first token containing "time".
     * MAPLocalTimeZone does not match because its T is upper case. For example, "<time>…Z</time>"
     * is stripped to the bare timestamp and parsed as UTC.
     */
    public Date getGPXDate() {
        try {
            if (!getTrackFile().canRead()) {
                BrisariaLogger.d(TAG, "Can't read gpx file " + getTrackFile().getAbsolutePath());
            } else {
                Scanner scanner = new Scanner(getTrackFile());
                try {
                    while (scanner.hasNext()) {
                        String line = scanner.next();
                        if (line.contains(TAG_TIME)) {
                            line = line.replace("time", "")
                                    .replaceAll("<", "")
                                    .replaceAll(">", "")
                                    .replaceAll("/", "").trim();
                            // The lock is needed because GPX_DATEFORMAT is also used by writers on
                            // the executor thread.
                            synchronized (lock) {
                                return GPX_DATEFORMAT.parse(line);
                            }
                        }

                    }
                } finally {
                    scanner.close();
                }
            }
        } catch (Exception e) {
            BrisariaLogger.e(TAG, "error", e);
        }
        // This is reached when the file is unreadable, has no time token, or fails to parse.
        return null;
    }
    private static final String TAG_CAMERA_NEEDSFILESYNC = "cameraneedsfilesync";
    public String getTagCameraNeedsfilesync(){
        // The fallback is "false" when the file has no such element. Files written here never
        // contain one.
        return getStringFromGpxTag(TAG_CAMERA_NEEDSFILESYNC,"false");
    }
    public String getVersion(){
        // A file without the element reports the running app's version, not the version that wrote
        // the file.
        return getStringFromGpxTag(TAG_MAP_VERSION_STRING, MAPUtilsInternal.getAppVersion());
    }

    public String getSequenceUUID(){
        // When the element is missing, each call returns a different random UUID.
        return getStringFromGpxTag(TAG_MAP_SEQUENCE_UUID, UUID.randomUUID().toString());
    }

    public String getUserKey(){
        // A header written with a null user key holds the text "null", and this method returns
        // that string, not null.
        return getStringFromGpxTag(TAG_MAP_SETTINGS_USER_KEY,null);
    }

    public String getAppName(){
        return getStringFromGpxTag(TAG_MAP_APP_NAME_STRING,MAPUtilsInternal.getAppName());
    }

    /**
     * Most of these names are not used by the readers, which search only for the keys declared
     * above. They repeat GpxConstants.
     */
    private static final String TAG_ELEVATION = "ele";
    private static final String TAG_TIME = "time";

    private static final String TAG_MAP_ACCELEROMETER_VECTOR = "MAPAccelerometerVector";
    private static final String TAG_MAP_COMPASS_HEADING = "MAPCompassHeading";
    private static final String TAG_ACCURACY_DEGREES = "AccuracyDegrees";
    private static final String TAG_TRUE_HEADING = "TrueHeading";
    private static final String TAG_MAGNETIC_HEADING = "MagneticHeading";
    private static final String TAG_MAP_DEVICE_ANGLE = "MAPDeviceAngle";
    private static final String TAG_PITCH = "pitch";
    private static final String TAG_ROLL = "roll";
    private static final String TAG_YAW = "yaw";
    private static final String TAG_TRKPT = "trkpt";

    //custom
    private static final String TAG_MAP_DIRECTION_OFFSET = "MAPDirectionOffset";

    private static final String TAG_MAP_DEVICE_MAKE = "MAPDeviceMake";
    private static final String TAG_MAP_DEVICE_MODEL = "MAPDeviceModel";
    private static final String TAG_MAP_DEVICE_UUID = "MAPDeviceUUID";

    private static final String TAG_MAP_GPS_ACCURACY_METERS = "MAPGPSAccuracyMeters";
    private static final String TAG_MAP_GPS_SPEED = "MAPGPSSpeed";
    private static final String TAG_MAP_ORIENTATION = "MAPOrientation";
    private static final String NS_BRISARIA = "brisaria:";
}
