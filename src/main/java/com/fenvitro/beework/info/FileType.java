/*
 * Names three media file kinds as enum constants: PNG, JPG and MP4.
 */
package com.fenvitro.beework.info;

public enum  FileType {
    PNG, JPG, MP4
}
