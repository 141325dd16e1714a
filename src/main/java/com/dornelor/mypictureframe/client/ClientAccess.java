/*
 * Holds one static callback, replaced at runtime, that opens a frame's screen; by default it does
 * nothing.
 */
package com.dornelor.mypictureframe.client;

import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;

import java.util.function.Consumer;

public class ClientAccess {
    public static Consumer<MyPictureFrameBlockEntity> GUI_OPENER = be -> {};
}
