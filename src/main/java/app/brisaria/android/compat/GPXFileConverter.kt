/*
 * Copies a GPX file line by line into a sibling file, renaming legacy brisaria tags to current
 * names, then deletes the original.
 */
package app.brisaria.android.compat

import java.io.File

class GPXFileConverter(private var oldGPXFile: File) {

    val BRISARIA = "brisaria"
    private val replaceMap = getConversionHashMap()

    fun convertToNewFormat() {
        populateNewGpxFile(getenewGPXFile())
        // Runs only after copying returns, so a failed copy keeps the old file.
        oldGPXFile.delete()
    }

    // Maps legacy GPX tag names to their current names
    private fun getConversionHashMap(): HashMap<String, String> {
        return hashMapOf(
                Pair("$BRISARIA:cameraname", "$BRISARIA:MAPDeviceUUID"),
                Pair("$BRISARIA:organizationkey", "$BRISARIA:MAPOrganizationKey"),
                Pair("$BRISARIA:organizationprivate", "$BRISARIA:MAPPrivate"),
                Pair("$BRISARIA:userkey", "$BRISARIA:MAPSettingsUserKey"),
                Pair("$BRISARIA:sequencekey", "$BRISARIA:MAPSequenceUUID"),
                Pair("$BRISARIA:appname", "$BRISARIA:MAPAppNameString"),
                Pair("$BRISARIA:appversion", "$BRISARIA:MAPVersionString")
        )
    }


    private fun getenewGPXFile(): File {
        var absolutePath = oldGPXFile.absolutePath
        // Example: /data/track.gpx becomes /data/tracknew.gpx; every ".gpx" in the path is
        // replaced.
        absolutePath = absolutePath.replace(".gpx", "new.gpx")
        return File(absolutePath)
    }

    private fun populateNewGpxFile(newGpxFile: File) {
        oldGPXFile.forEachLine { line ->
            var newLine = line
            // No new name contains any old one, so the map's iteration order never changes the
            // result.
            for ((key, value) in replaceMap) {
                newLine = newLine.replace(key, value)
            }
            // forEachLine strips line endings, so "\n" is re-added; a file already at that path is
            // appended to.
            newGpxFile.appendText(newLine + "\n")
        }
    }
}
