/*
 * A separate activity class that behaves exactly as LaunchActivity and adds nothing of its own.
 */
package com.ixvelix.bday.activities;

public class CustomURLSchemeActivity extends LaunchActivity {
}
