package app.brisaria.android.feed;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The comments of an image as the server sends them: a JSON array of {@link Comment}.
 */
public class CommentResponse {

    /**
     * created_at of a comment: ISO-8601 in UTC with milliseconds. Comments are sorted on a worker
     * thread while the list formats them on the main thread, so each thread gets its own parser.
     */
    public static final DateFormat commentDateFormat = new DateFormat() {
        private final ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f;
        });

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
            return format.get().format(date, toAppendTo, fieldPosition);
        }

        @Override
        public Date parse(String source, ParsePosition pos) {
            return format.get().parse(source, pos);
        }
    };

    public static class Comment {
        private String comment;
        private String username;
        private String user_key;
        private String created_at;

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUser_key() {
            return user_key;
        }

        public String getCreated_at() {
            return created_at;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }
    }
}
