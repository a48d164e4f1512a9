package com.torvirex.taximan

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView

/**
 * Shows the image whose path is in the extra "image".
 */
class ImageEditorActivity : BaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ImageView(this).apply { setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("image"))) })
    }
}
