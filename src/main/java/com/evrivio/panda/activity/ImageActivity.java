/*
 * Shows one image, chosen by the "ID" intent extra, and offers a share action that sends the local
 * file <id>.jpg from the app's image folder through the system chooser.
 */
package com.evrivio.panda.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.evrivio.panda.R;
import com.evrivio.panda.images.ImageManager;
import com.evrivio.panda.menu.BarActivity;
import com.evrivio.panda.utils.Utils;

import java.io.File;

public class ImageActivity extends BarActivity {

    /**
     * Image id from the launching intent; the share action also uses it to build the file name.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_layout);

        id = getIntent().getStringExtra("ID");

        ImageView img = (ImageView) findViewById(R.id.image_img);
        ImageManager.img(this, id, 0, img);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle;

        if (item.getItemId() == R.id.action_menu_share) {
            File folder = Utils.getImageFolder();
            // Sharing relies on the image being stored as <id>.jpg in Utils.getImageFolder().
            File imagePath = new File(folder, id + ".jpg");
            Intent shareIntent = new Intent();

            try {
                Uri uriToImage = Uri.fromFile(imagePath);

                if (uriToImage != null) {
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                    shareIntent.setType("image/jpeg");
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_image_to)));
                } else {
                    Utils.toast(ImageActivity.this, R.string.send_image_error);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            handle = true;
        } else {
            // All other items go to BarActivity.
            handle = super.onOptionsItemSelected(item);
        }

        return handle;
    }
}
