/*
 * Plain public-field record for a video: id, title, file path, size and duration.
 */
package com.alrovan.icmp.demo.bean;

public class VideoEntity {
  public int ID;
  public String title;
  public String filePath;
  public int size;
  public int duration;
}
