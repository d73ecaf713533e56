/*
 * Adds two bottom-bar items, camera and list. Each is highlighted when the current route string
 * matches its own. On click, each navigates to its route and trims the back stack back to the
 * camera destination.
 */
package com.sydeRo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun RowScope.MainNavigationBar(
    currentRoute: String?,
    navController: NavHostController
) {
    NavigationBarItem(
        selected = currentRoute == "camera",
        onClick = {
            navController.navigate("camera") {
                // inclusive also pops the existing camera entry, so the new one replaces it
                // instead of stacking a second camera above it.
                popUpTo("camera") { inclusive = true }
            }
        },
        icon = { Icon(Icons.Default.AddAPhoto, contentDescription = "拍照") },
        label = { Text("拍照") }
    )
    NavigationBarItem(
        selected = currentRoute == "list",
        onClick = {
            navController.navigate("list") {
                // Without inclusive the camera entry stays below the list, so pressing back from
                // the list returns to the camera.
                popUpTo("camera")
            }
        },
        icon = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = "错题本") },
        label = { Text("错题本") }
    )
}
