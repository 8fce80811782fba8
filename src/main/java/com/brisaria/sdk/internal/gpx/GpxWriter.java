/*
 * Builds the text of a GPX file's start once per instance: the XML declaration, metadata with
 * author, link and creation time, an extensions block with 14 %s placeholders, and the opening
 * track segment. The caller fills the placeholders with String.format and appends track points and
 * closing tags itself, because the text ends right after the opening trkseg. Dates go through the
 * shared UTC format in GpxConstants.
 */
package com.brisaria.sdk.internal.gpx;

import java.util.Date;

class GpxWriter {

    private final String gpxHeader;

    /**
     * version is inserted into the creator attribute without escaping. GpxFileLogger passes "".
     */
    GpxWriter(String username, String name, String version,Date creationDate) {
        this.gpxHeader = initHeader(username, name, version, creationDate);
    }

    String getHeader() {
        return gpxHeader;
    }

    /**
     * Produces UTC text of the shape yyyy-MM-ddTHH:mm:ss.SSSZ using the shared static formatter.
     */
    protected String getFormattedDate(Date date) {
        return GpxConstants.GPX_DATEFORMAT.format(date);
    }

    /**
     * username and name are joined into the text before the caller runs String.format over it, so
     * they are XML-escaped and any "%" in them is doubled to stay literal.
     */
    private String initHeader(String username, String name, String version, Date creationDate) {
        // For example, "A&B%" becomes "A&amp;B%%", and the caller's String.format turns that into
        // "A&amp;B%" in the file.
        username = escapeText(username);
        name = escapeText(name);
        // the %s placeholders of the extensions are filled in with String.format by the caller
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<gpx version=\"1.0\" creator=\"Brisaria Android version " + version + "\"\n" +
                "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"   xmlns=\"http://www.topografix.com/GPX/1/0\"\n" +
                "  xmlns:brisaria=\"http://www.brisaria.com/GPX/1/0\"   xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0\n" +
                "  http://www.topografix.com/GPX/1/0/gpx.xsd\">\n" +
                "  <metadata>\n" +
                "   <author>\n" +
                "      <name>" + username + "</name>\n" +
                "   </author>\n" +
                "   <link href=\"https://www.brisaria.com/app/user/" + username + "\"/>\n" +
                "   <time>" + getFormattedDate(creationDate) + "</time>\n" +
                "  </metadata>\n" +
                "  <extensions>\n" +
                "      <brisaria:MAPAppNameString>%s</brisaria:MAPAppNameString>\n" +
                "      <brisaria:MAPDeviceMake>%s</brisaria:MAPDeviceMake>\n" +
                "      <brisaria:MAPDeviceModel>%s</brisaria:MAPDeviceModel>\n" +
                "      <brisaria:MAPDeviceUUID>%s</brisaria:MAPDeviceUUID>\n" +
                "      <brisaria:MAPDirectionOffset>%s</brisaria:MAPDirectionOffset>\n" +
                "      <brisaria:MAPLocalTimeZone>%s</brisaria:MAPLocalTimeZone>\n" +
                "      <brisaria:MAPOrganizationKey>%s</brisaria:MAPOrganizationKey>\n" +
                "      <brisaria:MAPPrivate>%s</brisaria:MAPPrivate>\n" +
                "      <brisaria:MAPRigSequenceUUID>%s</brisaria:MAPRigSequenceUUID>\n" +
                "      <brisaria:MAPRigUUID>%s</brisaria:MAPRigUUID>\n" +
                "      <brisaria:MAPSettingsUserKey>%s</brisaria:MAPSettingsUserKey>\n" +
                "      <brisaria:MAPSequenceUUID>%s</brisaria:MAPSequenceUUID>\n" +
                "      <brisaria:MAPTimeOffset>%s</brisaria:MAPTimeOffset>\n" +
                "      <brisaria:MAPVersionString>%s</brisaria:MAPVersionString>\n" +
                "  </extensions>\n" +
                "  <trk>\n" +
                "  <src>Logged by " + username + " using " + name + "</src>\n" +
                "  <trkseg>\n";
    }

    private static String escapeText(String s) {
        // The & is replaced first so that the & of later entities is not escaped again.
        // String.valueOf turns a null name into the text "null".
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;").replace("%", "%%");
    }



}
