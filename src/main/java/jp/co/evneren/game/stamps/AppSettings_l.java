/*
 * Subclass that adds nothing; it runs AppSettings under another class name.
 */
package jp.co.evneren.game.stamps;

public class AppSettings_l extends AppSettings {
}
