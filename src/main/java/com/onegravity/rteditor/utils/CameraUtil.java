/*
 * Wraps camera capture and gallery picking for a ComponentActivity. It uses AndroidX
 * activity-result launchers, and all of them are registered in the constructor. takePhoto checks
 * for camera permission, plus storage permission on API 28 and below. It asks for any that are
 * missing, or sends the user to app settings; takePicture then starts the camera with a
 * FileProvider URI. pickPhoto opens a chooser and copies the chosen image into the cache
 * directory. Either image can go through EditImageActivity, whose output is compressed and written
 * back before success is reported. The consumers and the edit flag from the latest takePhoto or
 * pickPhoto call are shared by every callback, so a new call replaces those of any request still
 * pending.
 */
package com.onegravity.rteditor.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.onegravity.rteditor.R;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class CameraUtil {

    private final ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Held weakly. takePhoto, pickPhoto and takePicture read the activity through it.
     */
    private WeakReference<ComponentActivity> activityRef;
    /**
     * takePicture sets this to the capture target's path. The capture callback replaces it with
     * the path returned by compressAndFixOrientation, and that path is then passed to the editor
     * or to the success consumer.
     */
    private String originalPhotoFile;
    private final ActivityResultLauncher<Intent> photoEditResultLauncher;

    private final ActivityResultLauncher<Intent> photoTakeLauncher;

    private final ActivityResultLauncher<Intent> photoPickerLauncher;

    /**
     * Both consumers may be null; every callback checks for null before calling one.
     */
    private Consumer<String> successConsumer;

    private Consumer<String> failConsumer;

    /**
     * When true, a captured or picked image first goes through EditImageActivity, and success is
     * reported from photoEditResultLauncher rather than directly.
     */
    private boolean startEditImage;

    private final ActivityResultLauncher<Intent> settingLauncher;

    /**
     * The AndroidX activity-result API requires launchers to be registered before the activity
     * reaches STARTED, so this object must be built while the activity is being created.
     */
    public CameraUtil(ComponentActivity activity) {
        // 初始化 Activity 引用
        this.activityRef = new WeakReference<>(activity);

        // 注册设置结果回调
        settingLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Whatever the settings screen returns, the capture is attempted again through
                    // the permission check, so a permission still missing asks again.
                    takePhoto(successConsumer, failConsumer, startEditImage);
                }
        );
        // 初始化 permissionLauncher
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                grantResults -> {
                    // Every requested permission must be granted; on API 28 and below the capture
                    // needs both camera and storage.
                    boolean allGranted = !grantResults.isEmpty();
                    // Each entry maps a requested permission to whether it was granted. One denial
                    // is enough to stop the scan.
                    for (Map.Entry<String, Boolean> entry : grantResults.entrySet()) {
                        // 所有权限都被授予才可继续
                        if (!entry.getValue()) {
                            allGranted = false;
                            break;
                        }
                    }
                    // An empty result map leaves allGranted false and leads to the dialog.
                    if (allGranted) {
                        takePicture();
                    } else {
                        // 提示用户去设置中授予权限
                        String message = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ?
                                "Please grant camera and storage permission to use this feature" :
                                "Please grant camera permission to use this feature";
                        // "Yes" opens this app's details page in system settings. settingLauncher
                        // then calls takePhoto again when the user returns.
                        DialogInterface.OnClickListener settingClickListener = (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            settingLauncher.launch(intent);
                        };
                        // "No" ends the request and reports the same message that the dialog
                        // shows.
                        DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
                            if (failConsumer != null) {
                                failConsumer.accept(message);
                            }
                        };

                        // The dialog can't be cancelled, so the user must press one of the two
                        // buttons, which keeps the request from ending silently.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("Yes", settingClickListener)
                                .setNegativeButton("No", cancelListener);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
        );

        // 初始化 photoEditResultLauncher
        photoEditResultLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any result other than RESULT_OK, such as leaving the editor, calls
                        // neither consumer.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data == null) {
                                return; // Data intent is missing
                            }

                            // The editor puts its output in extra_output when the image was
                            // edited. Otherwise the untouched source path comes back in file_path.
                            String filePath = data.getStringExtra("extra_output");
                            if (!data.getBooleanExtra("image_is_edit", false)) {
                                filePath = data.getStringExtra("file_path");
                            }
                            // 使用 ImageUtil 压缩图片
                            byte[] compressedBytes = ImageUtil.compressImageToTargetSize(filePath, 256 * 1024);
                            // The compression target was 256 * 1024 = 262,144 bytes. A null result
                            // ends the request with a failure message.
                            if (compressedBytes == null) {
                                Log.e("jalbeza", "压缩图片失败");
                                if (CameraUtil.this.failConsumer != null) {
                                    failConsumer.accept("Compress image failed");
                                }
                                return;
                            }
                            // The compressed bytes overwrite the same file, so the success
                            // consumer gets the path the editor returned.
                            File image = new File(filePath);
                            try (FileOutputStream fos = new FileOutputStream(image)) {
                                fos.write(compressedBytes);
                                fos.flush();
                            } catch (IOException e) {
                                Log.e("jalbeza", "复制文件失败: " + filePath, e);
                                if (CameraUtil.this.failConsumer != null) {
                                    failConsumer.accept("Copy file fail:" + e.getLocalizedMessage());
                                }
                                return;
                            }
                            if (CameraUtil.this.successConsumer != null) {
                                successConsumer.accept(filePath);
                            }
                        }
                    }
                });

        // 初始化 photoTakeLauncher
        photoTakeLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any other result code, for example the user backing out of the camera, is
                    // reported as "Take photo failed".
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // 压缩照片，并在拍照方向和实际图片方向不匹配时修正方向
                        originalPhotoFile = ImageProcessUtil.compressAndFixOrientation(originalPhotoFile);
                        // The corrected file serves as both the editor's source and its output
                        // path, so the editor writes over it.
                        if (startEditImage) {
                            EditImageActivity.start(activity, originalPhotoFile, originalPhotoFile, photoEditResultLauncher);
                        } else {
                            if (CameraUtil.this.successConsumer != null) {
                                successConsumer.accept(originalPhotoFile);
                            }
                        }

                    } else {
                        if (failConsumer != null) {
                            failConsumer.accept("Take photo failed");
                        }
                    }
                }
        );

        // 定义照片选择启动器
        photoPickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A missing result intent or URI, as happens when the chooser is dismissed,
                    // returns without calling either consumer.
                    Intent data = result.getData();
                    if (data == null) {
                        return;
                    }
                    Uri sourceUri = data.getData(); // 拿到图片的Uri
                    if (null == sourceUri) {
                        return;
                    }
                    ContentResolver contentResolver = activity.getContentResolver();
                    String mimeType = contentResolver.getType(sourceUri);
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    // The extension comes from the MIME type; "image/png" gives "png", which
                    // yields a name such as temp_file_1700000000000.png. The millisecond stamp
                    // keeps each pick in its own cache file.
                    String extension = mimeTypeMap.getExtensionFromMimeType(mimeType);
                    String targetFileName = "temp_file_" + System.currentTimeMillis() + "." + extension;
                    File targetFile = new File(activity.getCacheDir(), targetFileName);
                    // Try-with-resources closes both streams on every path, including the early
                    // return below.
                    try (InputStream inputStream = contentResolver.openInputStream(sourceUri);
                         OutputStream outputStream = new FileOutputStream(targetFile)) {
                        if (inputStream == null) {
                            Log.e("jalbeza", "无法打开输入流.");
                            if (CameraUtil.this.failConsumer != null) {
                                failConsumer.accept("Open input stream failed");
                            }
                            return;
                        }
                        // The content is copied in chunks of up to 4096 bytes until read returns
                        // -1 at end of stream.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.flush();
                        if (startEditImage) {
                            EditImageActivity.start(activity, targetFile.getAbsolutePath(), targetFile.getAbsolutePath(), photoEditResultLauncher);
                        } else {
                            if (CameraUtil.this.successConsumer != null) {
                                successConsumer.accept(targetFile.getAbsolutePath());
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including a failed openInputStream, ends the request
                        // through failConsumer.
                        Log.e("jalbeza", "复制文件失败: " + sourceUri.getPath(), e);
                        if (CameraUtil.this.failConsumer != null) {
                            failConsumer.accept("Copy file fail:" + e.getLocalizedMessage());
                        }
                    }


                }
        );
    }

    /**
     * @param startEditImage 拍照完成是否继续进入图片编辑
     */
    public void takePhoto(Consumer<String> successConsumer, Consumer<String> failConsumer, boolean startEditImage) {
        // These three fields are read later by the launcher callbacks, so they must be set before
        // any launch.
        this.successConsumer = successConsumer;
        this.failConsumer = failConsumer;
        this.startEditImage = startEditImage;

        List<String> needPermissionList = new ArrayList<>();
        needPermissionList.add(android.Manifest.permission.CAMERA);
        // SDK29以下需要WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            needPermissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // The loop doesn't stop at the first missing permission. If any is missing, the whole list
        // is requested together.
        boolean allPermissionGranted = true;
        for (String permission : needPermissionList) {
            if (ContextCompat.checkSelfPermission(activityRef.get(), permission) != PackageManager.PERMISSION_GRANTED) {
                allPermissionGranted = false;
            }
        }
        if (allPermissionGranted) {
            takePicture();
        } else {
            permissionLauncher.launch(needPermissionList.toArray(new String[0]));
        }
    }

    /**
     * ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the results to images that ContentResolver
     * can open as a stream. The chooser title comes from rte_pick_image.
     */
    public void pickPhoto(Consumer<String> successConsumer, Consumer<String> failConsumer, boolean startEditImage) {
        this.successConsumer = successConsumer;
        this.failConsumer = failConsumer;
        this.startEditImage = startEditImage;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
        String hint = activityRef.get().getString(R.string.rte_pick_image);
        photoPickerLauncher.launch(Intent.createChooser(intent, hint));
    }

    /**
     * Builds the capture target and launches the camera. It is called directly when the
     * permissions are already held, and from the permission callback otherwise.
     */
    private void takePicture() {
        File captureFile = null;
        try {
            File outputPath;
            // On API 29 and above the photo goes to the app-specific Pictures directory. Below
            // that it goes to the public Pictures directory, which is why storage permission is
            // requested on API 28 and below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                outputPath = activityRef.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            } else {
                outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }
            // The name is fixed, so each capture overwrites the file from the previous one.
            captureFile = new File(outputPath, "CAPTURED_IMAGE.jpeg");
            originalPhotoFile = captureFile.getAbsolutePath();
            // The authority must be the package name plus ".provider", matching a FileProvider
            // declared by the app. Otherwise getUriForFile throws, and the exception lands in the
            // catch below.
            Uri contentUri = FileProvider.getUriForFile(
                    activityRef.get(),
                    activityRef.get().getPackageName() + ".provider",
                    captureFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            photoTakeLauncher.launch(intent);
        } catch (Exception e) {
            // Any failure while preparing or launching is logged with the target path when it is
            // known, and reported as a failed capture.
            Log.e(getClass().getSimpleName(), null == captureFile ? "take photo failed" : captureFile.getAbsolutePath(), e);
            if (failConsumer != null) {
                failConsumer.accept("Take photo failed");
            }
        }
    }

}
