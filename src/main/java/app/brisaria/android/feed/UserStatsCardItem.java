/*
 * Wraps a UserStats as a CardItem so it can sit at the head of the feed list; setUserStats swaps
 * its contents in place.
 */
package app.brisaria.android.feed;

import app.brisaria.android.cards.CardItem;

public class UserStatsCardItem  extends CardItem {

    private UserStats userStats;

    public UserStatsCardItem(UserStats userStats) {
        this.userStats = userStats;
    }

    public void setUserStats(UserStats userStats) {
        this.userStats = userStats;
    }

    public UserStats getUserStats() {
        return userStats;
    }
}
