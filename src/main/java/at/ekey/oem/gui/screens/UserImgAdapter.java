package at.ekey.oem.gui.screens;

/**
 * Type of UserDetailsActivity's user picture adapter field, which nothing sets or reads.
 */
class UserImgAdapter {
}
