package com.belrator.fetchcam;

import com.obmetra.WebCamViewerCommon.BaseActivity;

/**
 * The gallery view. Only the class is needed here: NativeCrashRestart reselects this view when it was
 * the last one shown.
 */
public class GalleryViewActivity extends BaseActivity {
}
