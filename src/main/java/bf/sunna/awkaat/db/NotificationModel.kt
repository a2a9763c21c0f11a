/*
 * Carries a notification message with a title that defaults to AWKAAT.
 */
package bf.sunna.awkaat.db

class NotificationModel(
    val title: String = "AWKAAT",
    val message: String
)
