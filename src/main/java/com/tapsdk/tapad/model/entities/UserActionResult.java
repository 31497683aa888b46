package com.tapsdk.tapad.model.entities;

/**
 * The data of the user-action report's response.
 */
public class UserActionResult {
}
