/*
 * Connects the camera screen to the view model and to navigation. A taken photo is stored as a
 * mistake under its tag id and then reported as a camera capture. Gallery picks go through the
 * passed launcher. The view model is asked before the launcher opens, and asked again after an
 * import whether a limit dialog is needed.
 */
package com.sydeRo.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sydeRo.app.data.db.entities.Tag
import com.sydeRo.app.ui.MainViewModel
import com.sydeRo.app.ui.camera.CameraScreen

@Composable
fun AnimatedContentScope.CameraRoute(
    backStackEntry: NavBackStackEntry,
    tagsState: State<List<Tag>>,
    viewModel: MainViewModel,
    navController: NavHostController,
    galleryLauncher: ManagedActivityResultLauncher<String, List<Uri>>
) {
    // Going to the list pops back to the camera entry without removing it, so back from the list
    // lands on the camera.
    CameraScreen(
        tags = tagsState.value,
        onPhotoTaken = { path, tagId ->
            viewModel.addMistake(path, tagId)
            viewModel.reportCameraCapture()
        },
        onNavigateToTagManager = { navController.navigate("tags") },
        onNavigateToList = {
            navController.navigate("list") { popUpTo("camera") }
        },
        onOpenGallery = {
            galleryLauncher.launch("image/*")
        },
        onBeforeGallery = { viewModel.canAddMistake() },
        onGalleryImported = { viewModel.showLimitDialogIfNeeded() }
    )
}
