/*
 * Gson-mapped user statistics, grouped into blurs, edits, images and sequences. BlurStats takes
 * its values from the JSON keys count_pending and count_total; the other fields take keys named as
 * the fields. HomeFragment shows its stats card only when isEmpty is false.
 */
package app.brisaria.android.feed;

import com.google.gson.annotations.SerializedName;

/**
 * Model domain objects
 */

public class UserStats {
    BlurStats blurs;
    EditStats edits;
    ImageStats images;
    SequencesStats sequences;

    public BlurStats getBlurs() {
        return blurs;
    }

    public EditStats getEdits() {
        return edits;
    }

    public ImageStats getImages() {
        return images;
    }

    public SequencesStats getSequences() {
        return sequences;
    }

    /**
     * True when pending blurs, pending edits and pending SD and HD images are all zero; the totals
     * and the sequence stats do not count. For example, 0 pending blurs, 0 pending edits, 0 SD and
     * 2 HD images gives false.
     */
    public boolean isEmpty() {
        return this.getBlurs().getPending() == 0 &&
                this.getEdits().getPending() == 0 &&
                this.getImages().getPending_sd() == 0 &&
                this.getImages().getPending_hd() == 0;
    }


    /**
     * Both values are read from JSON keys that differ from the field names.
     */
    public static class BlurStats {
        @SerializedName("count_pending")
        int pending;

        public int getPending() {
            return pending;
        }

        public int getTotal() {
            return total;
        }

        @SerializedName("count_total")
        int total;
    }

    public static class EditStats {
        public int getPending() {
            return pending;
        }

        public int getApproved() {
            return approved;
        }

        public int getRejected() {
            return rejected;
        }

        public int getTotal() {
            return total;
        }

        int pending;
        int approved;
        int rejected;
        int total;
    }

    /**
     * Of the two totals, only total_count has a getter.
     */
    public static class ImageStats {
        public int getPending_sd() {
            return pending_sd;
        }

        public int getPending_hd() {
            return pending_hd;
        }

        public int getTotal_count() {
            return total_count;
        }

        int pending_sd;
        int pending_hd;
        int total;
        private int total_count;
    }

    public static class SequencesStats {

        public int getTotal_distance() {
            return total_distance;
        }

        public void setTotal_distance(int total_distance) {
            this.total_distance = total_distance;
        }

        public int getTotal_count() {
            return total_count;
        }

        public void setTotal_count(int total_count) {
            this.total_count = total_count;
        }

        private int total_distance;
        private int total_count;
    }
}
