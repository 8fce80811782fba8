/*
 * Empty base type for card items; it carries no data itself.
 */
package app.brisaria.android.cards;

public class CardItem {

}
