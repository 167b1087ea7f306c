/*
 * Declares an activity with no members beyond AppCompatActivity.
 */
package com.altedor.repodownload

import androidx.appcompat.app.AppCompatActivity

class YoutubeGetActivty : AppCompatActivity() {
}
