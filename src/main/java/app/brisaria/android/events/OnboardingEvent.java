package app.brisaria.android.events;

import app.brisaria.android.account.MODE;

/**
 * The outcome of a sign-in or sign-up step: which flow, a status code and an optional message.
 */
public class OnboardingEvent {

    private final MODE onboardingType;
    private final int status;
    private final String message;

    public OnboardingEvent(MODE onboardingType, int status, String message) {
        this.onboardingType = onboardingType;
        this.status = status;
        this.message = message;
    }

    public MODE getOnboardingType() {
        return onboardingType;
    }

    public int getStatus() {
        return status;
    }
}
