/*
 * Subclass that adds nothing; it runs OverallRank under another class name.
 */
package jp.co.evneren.game.stamps;

public class OverallRank_l extends OverallRank {
}
