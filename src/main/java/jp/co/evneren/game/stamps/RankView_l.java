/*
 * Empty subclass of RankView that inherits all its behaviour unchanged.
 */
package jp.co.evneren.game.stamps;

public class RankView_l extends RankView {
}
