/*
 * Static file helpers for the cache: directory creation, existence checks, whole-file byte reads
 * and writes, line-based record files, and recursive deletion. Most methods catch I/O errors,
 * print the stack trace and carry on. Callers see a failure only as a null return, an empty list,
 * a false result, or not at all.
 */
package com.dralanix.uniwebview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyFile{
    
    public static void MakeSureDir(String dirpath) {
        File directory = new File(dirpath);
        if(!directory.exists()){
            // mkdirs also creates any missing parents, such as JinCache before its type folder.
            directory.mkdirs();
        }
    }

    public static boolean IsFileExist(String filePath){
        File f = new File(filePath);
        return f.exists();
    }

    //先写临时文件，再重命名为目标文件
    public static void WriteFile(String filePath, ByteArrayOutputStream stream){        
        // The bytes go to path_tmp first and reach the target name only through the rename. A
        // leftover temp file from an earlier call is deleted before writing.
        File file = new File(filePath + "_tmp");
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        }  catch (IOException e) {
            e.printStackTrace();
        }

        try(FileOutputStream fos = new FileOutputStream(file)) {
            stream.writeTo(fos);
            fos.close();
            File dstFile = new File(filePath);
            file.renameTo(dstFile);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    //浪费内存一份
    public static ByteArrayOutputStream getFileStream(String filePath)  {
        
        // Reads the whole file into memory. Returns null if the file cannot be opened or read,
        // which the cache client treats as no data.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        File f = new File(filePath);
        try(FileInputStream fis = new FileInputStream(f)){
            
            final int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) 
            {
                stream.write(buffer, 0, bytesRead);
            }

            return stream;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void AddLine(String filepath, String line){
        // Opens in append mode and ends the text with a newline, so each call adds one record
        // line.
        try(FileWriter fw = new FileWriter(filepath, true))
        {
            fw.append(line);
            fw.append("\n");
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void WriteAllLines(String filepath, List<String> lines) {

        // Opens without append, so the file is replaced by exactly the given lines, each ending in
        // a newline.
        try(FileWriter fw = new FileWriter(filepath, false))
        {
            int len = lines.size();
            for(int i=0; i<len; ++i){
                fw.append(lines.get(i));
                fw.append("\n");
            }
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
      }

    public static List<String> ReadAllLines(String filepath){
        // Empty lines are skipped. A missing or unreadable file gives an empty list, or only the
        // lines read before the error.
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filepath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if(!line.isEmpty()){ lines.add(line); }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    public static boolean Del(String filepath){
        // True means the file existed when checked; the result of the delete itself is not
        // returned.
        boolean ret = false;
        File f = new File(filepath);
        if(f.exists()) {
            f.delete();
            ret = true;
        }
        return ret;
    }

    //! 危险，递归删除磁盘目录
    public static void DelDir(String dirPath){
        try{
            File dir = new File(dirPath);
            if(dir.exists()) {
                _deleteDirectory(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are removed before their parent, because delete fails on a directory that is not
     * empty. listFiles gives null for an unreadable directory, and then only the final delete is
     * tried.
     */
    private static void _deleteDirectory(File dir){
        if(dir.isDirectory()){
            File[] lsFiles = dir.listFiles();
            if(lsFiles != null){
                for(File it : lsFiles)
                {
                    if(it.isDirectory()){
                        _deleteDirectory(it);
                    }
                    else{
                        it.delete();
                    }
                }
            }
        }

        dir.delete();
    }
}
