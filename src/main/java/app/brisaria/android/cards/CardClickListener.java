/*
 * Callback that receives the CardItem bound to a clicked card.
 */
package app.brisaria.android.cards;

public interface CardClickListener {
    void onItemClicked(CardItem item);
}
