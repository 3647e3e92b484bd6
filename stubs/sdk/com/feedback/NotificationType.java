// Stand-in for the outside feedback SDK's NotificationType (not on any registry here): the value the app names.
package com.feedback;

public enum NotificationType {
    NotificationBar
}
