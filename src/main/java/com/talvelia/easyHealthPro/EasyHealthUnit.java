package com.talvelia.easyHealthPro;

// SKELETON: compile placeholder, replaced by its issue's owner.
public class EasyHealthUnit extends android.app.Activity {
}
