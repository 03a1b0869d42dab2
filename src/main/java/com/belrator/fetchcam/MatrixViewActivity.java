package com.belrator.fetchcam;

import com.obmetra.WebCamViewerCommon.BaseActivity;

/**
 * The matrix view. Only the class is needed here: NativeCrashRestart reselects this view when it was
 * the last one shown.
 */
public class MatrixViewActivity extends BaseActivity {
}
