/*
 * Gson model of the signup rules, with one VerificationRequirements block for the user name and
 * one for the password. Each block holds a count, length bounds and a list of Validation entries
 * that pair an expression with a failure message. The class only holds the values through getters
 * and setters; no check runs here.
 */
package app.brisaria.android.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SignupRequirements {

    @Expose
    private VerificationRequirements username;

    @Expose
    private VerificationRequirements password;

    public VerificationRequirements getPassword() {
        return password;
    }

    public void setPassword(VerificationRequirements password) {
        this.password = password;
    }

    public VerificationRequirements getUsername() {
        return username;
    }

    public void setUsername(VerificationRequirements username) {
        this.username = username;
    }

    public class VerificationRequirements {

        /**
         * Read from the JSON key must_match, so the Java name can change freely, but changing the
         * annotation value changes which key is read.
         */
        @SerializedName("must_match")
        @Expose
        private int match_checks_no;

        @Expose
        private int minimum_length;

        @Expose
        private int maximum_length;

        @Expose
        private List<Validation> validations;

        public int getMatch_checks_no() {
            return match_checks_no;
        }

        public void setMatch_checks_no(int match_checks_no) {
            this.match_checks_no = match_checks_no;
        }

        public int getMinimum_length() {
            return minimum_length;
        }

        public void setMinimum_length(int minimum_length) {
            this.minimum_length = minimum_length;
        }

        public int getMaximum_length() {
            return maximum_length;
        }

        public void setMaximum_length(int maximum_length) {
            this.maximum_length = maximum_length;
        }

        public List<Validation> getValidations() {
            return validations;
        }

        public void setValidations(List<Validation> validations) {
            this.validations = validations;
        }
    }

    /**
     * A non-static inner class, like VerificationRequirements; its JSON keys are "expression" and
     * "failure_message", matching the field names.
     */
    public class Validation {

        @Expose
        private String expression;
        @Expose
        private String failure_message;

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }

        public String getFailure_message() {
            return failure_message;
        }

        public void setFailure_message(String failure_message) {
            this.failure_message = failure_message;
        }
    }
}
