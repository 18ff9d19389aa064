package com.quatavio.supplies;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Named by HomeFragment's supplies buttons, which open the supplies menu instead of starting it.
 */
public class SuppliesActivity extends AppCompatActivity {
}
