/*
 * Unpacks a zip archive into the app's image directory, creating directories for directory entries
 * and copying each file entry in 1 KB chunks. Every entry path is checked to stay inside that
 * directory. extractAndApply also stores the matching record from a CheckUpdatedRecords in the
 * SharedPreferences file for its content type, chosen by the name of the last entry read. Failures
 * are printed and swallowed rather than thrown. Only the constructor taking CheckUpdatedRecords
 * opens the preferences and the records that extractAndApply reads.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

import android.content.Context;
import android.content.SharedPreferences;

import com.melsano.couple.photo.suit.editor.altymodels.CheckUpdatedRecords;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
  private File zipFile;
  private InputStream inputStream;
  private Context context;
  /**
   * Replaced by appUtils.getImageDirectory() at the start of each extraction; being static, the
   * value is shared by all instances.
   */
  private static String extractDir = "/sdcard";
  private AppUtils appUtils;
  private CheckUpdatedRecords updatedRecords;
  private SharedPreferences backgroundPrefs, suitPrefs, emojiPrefs, fontPrefs;

  public ZipExtractor(Context c, File file){
    this.zipFile = file;
    context = c;

    try {
      appUtils = new AppUtils(c);
      ensureDirectory("");
    }catch(Exception e){

    }
  }

  public ZipExtractor(Context c, File file, CheckUpdatedRecords updatedRecords){
    this.zipFile = file;
    context = c;
    this.updatedRecords = updatedRecords;
    try {
      backgroundPrefs = context.getSharedPreferences(Constants.backgroundUpdate, Context.MODE_PRIVATE);
      suitPrefs = context.getSharedPreferences(Constants.suitUpdate, Context.MODE_PRIVATE);
      emojiPrefs = context.getSharedPreferences(Constants.emojiUpdate, Context.MODE_PRIVATE);
      fontPrefs = context.getSharedPreferences(Constants.fontUpdate, Context.MODE_PRIVATE);

      appUtils = new AppUtils(c);
      ensureDirectory("");
    }catch(Exception e){

    }
  }

  public ZipExtractor(Context c, File file, String directory){
    this.zipFile = file;
    context = c;
    appUtils = new AppUtils(c);
    ensureDirectory("");

  }

  private void ensureDirectory(String dir){
    java.io.File ensureDir = new java.io.File(dir);
    if(dir.length() >= 0 && !ensureDir.isDirectory()){
      // Create the dir.
      ensureDir.mkdirs();
    }

  }

  /**
   * Canonicalises both paths so ".." segments and symbolic links are resolved before comparing. An
   * entry named "../x" resolves beside the base and is rejected with IOException, while "a/b.png"
   * resolves under it. The separator suffix stops a sibling such as "/base2" from matching the
   * prefix "/base".
   */
  private static File resolveEntry(String baseDir, String entryName) throws IOException {
    File base = new File(baseDir).getCanonicalFile();
    File target = new File(base, entryName).getCanonicalFile();
    String basePath = base.getPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
      throw new IOException("Entry is outside of the target directory: " + entryName);
    }
    return target;
  }

  public void extractAndApply(){
    InputStream fileStream;
    try {
      // A failure here leaves extractDir at its previous value.
      extractDir = appUtils.getImageDirectory();
    }catch(Exception e){

    }
    try{
      fileStream = inputStream == null ? new FileInputStream(zipFile) : inputStream;
      String name = "";
      // try-with-resources closes the zip stream, and with it the file stream, even if an entry
      // fails.
      try (ZipInputStream input = new ZipInputStream(fileStream)) {
        ZipEntry entry;
        while((entry = input.getNextEntry()) != null){
          name = entry.getName();

          if(entry.isDirectory()){
            // An entry that resolves outside extractDir throws, which ends the whole extraction,
            // including the preference update.
            ensureDirectory(resolveEntry(extractDir, entry.getName()).getPath());
          }else{
            try (FileOutputStream out = new FileOutputStream(resolveEntry(extractDir, entry.getName()))) {
              byte[] buff = new byte[1024];
              int read = 0;

              // read returns -1 at the end of the current entry, not the end of the archive.
              while((read = input.read(buff)) != -1){
                out.write(buff, 0, read);
              }
            }
            input.closeEntry();
          }
        }
      }

      try {
        SharedPreferences.Editor editor;
        // Store the updated record for the content type found in the last extracted entry
        if (name.contains(Constants.backgroundType)) {
          editor = backgroundPrefs.edit();
          editor.putString(Constants.backgroundType, "");
          editor.apply();
          // A later apply() on the same file wins, so the record, not the empty string, is what
          // remains stored.
          editor = backgroundPrefs.edit();
          editor.putString(Constants.backgroundType, updatedRecords.getBackground());
          editor.apply();
        } else if (name.contains(Constants.emojiType)) {
          editor = emojiPrefs.edit();
          editor.putString(Constants.emojiType, "");
          editor.apply();
          editor = emojiPrefs.edit();
          editor.putString(Constants.emojiType, updatedRecords.getEmoji());
          editor.apply();
        } else if (name.contains(Constants.suitType)) {
          editor = suitPrefs.edit();
          editor.putString(Constants.suitType, "");
          editor.apply();
          editor = suitPrefs.edit();
          editor.putString(Constants.suitType, updatedRecords.getSuit());
          editor.apply();
        } else if (name.contains(Constants.fontType)) {
          editor = fontPrefs.edit();
          editor.putString(Constants.fontType, "");
          editor.apply();
          editor = fontPrefs.edit();
          editor.putString(Constants.fontType, updatedRecords.getFont());
          editor.apply();
        }
      }catch(Exception e){
        // With no preferences or records from the constructor, the update fails here after the
        // files are already extracted.
        e.printStackTrace();
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Same unpacking as extractAndApply, without the preference update.
   */
  public void extract(){
    InputStream fileStream;
    try {
      extractDir = appUtils.getImageDirectory();
    }catch(Exception e){
      e.printStackTrace();
    }
    try{
      fileStream = inputStream == null ? new FileInputStream(zipFile) : inputStream;
      try (ZipInputStream input = new ZipInputStream(fileStream)) {
        ZipEntry entry;
        while((entry = input.getNextEntry()) != null){
          if(entry.isDirectory()){
            ensureDirectory(resolveEntry(extractDir, entry.getName()).getPath());
          }else{
            try (FileOutputStream out = new FileOutputStream(resolveEntry(extractDir, entry.getName()))) {
              byte[] buff = new byte[1024];
              int read = 0;

              while((read = input.read(buff)) != -1){
                out.write(buff, 0, read);
              }
            }
            input.closeEntry();
          }
        }
      }


    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
