/*
 * Lets the player choose one image file from the local folder and passes the name back to the
 * parent frame screen. The file list is read once, in the constructor. init builds a page of up to
 * eight file buttons starting at scrollOffset. The arrow buttons move that offset and rebuild
 * every widget.
 */
package com.dornelor.mypictureframe.client.gui;

import com.dornelor.mypictureframe.client.LocalImageClientTransfer;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Selector de archivo local: muestra una lista de archivos en
 * mypictureframe_local/, seleccionable, y devuelve el elegido a la
 * pantalla principal.
 *
 * La lista se muestra por páginas (no se usa un widget de scroll infinito).
 */
public class MyPictureFrameLocalPickerScreen extends Screen {

	private static final int VISIBLE_ROWS = 8;
	private static final int ROW_HEIGHT = 20;

	private final MyPictureFrameScreen parent;
	private final List<String> files;
	/**
	 * Index of the first file on the current page; the arrows move it in steps of VISIBLE_ROWS.
	 * With 20 files, pages start at 0, 8 and 16, and the last page shows four files.
	 */
	private int scrollOffset = 0;

	public MyPictureFrameLocalPickerScreen(MyPictureFrameScreen parent) {
		super(Component.translatable("gui.mypictureframe.local_picker_title"));
		this.parent = parent;
		this.files = LocalImageClientTransfer.listLocalImages();
	}

	@Override
	protected void init() {
		int centerX = this.width / 2;
		int top = this.height / 2 - 90;
		int visible = Math.min(VISIBLE_ROWS, files.size());
		for (int i = 0; i < visible; i++) {
			int index = scrollOffset + i;
			// Needed on the last page, because visible is counted from the whole list rather than
			// from the files that remain.
			if (index >= files.size()) {
				break;
			}
			String fileName = files.get(index);
			int y = top + i * ROW_HEIGHT;
			this.addRenderableWidget(Button.builder(Component.literal(fileName), b -> {
						// Hands the chosen name to the parent before onClose switches back to that
						// screen.
						parent.setSelectedLocalFile(fileName);
						onClose();
					})
					.bounds(centerX - 100, y, 180, 18)
					.build());
		}

		// Botones para cambiar de página dentro de la misma lista.
		if (scrollOffset > 0) {
			this.addRenderableWidget(Button.builder(Component.literal("^"), b -> {
						scrollOffset = Math.max(0, scrollOffset - VISIBLE_ROWS);
						rebuild();
					})
					.bounds(centerX + 82, top, 18, 18)
					.build());
		}
		if (scrollOffset + VISIBLE_ROWS < files.size()) {
			// Puts the down arrow beside the lowest file button. x = centerX + 82 sits just right
			// of the 180-wide file buttons, which end at centerX + 80.
			int lastRow = top + (Math.max(visible, 1) - 1) * ROW_HEIGHT;
			this.addRenderableWidget(Button.builder(Component.literal("v"), b -> {
						scrollOffset += VISIBLE_ROWS;
						rebuild();
					})
					.bounds(centerX + 82, lastRow, 18, 18)
					.build());
		}

		this.addRenderableWidget(Button.builder(Component.translatable("gui.mypictureframe.done"), b -> onClose())
				.bounds(centerX - 100, top + VISIBLE_ROWS * ROW_HEIGHT + 12, 200, 20)
				.build());
	}

	private void rebuild() {
		// Drops the previous page's buttons first; otherwise init would stack the new ones over
		// them.
		this.clearWidgets();
		this.init();
	}

	@Override
	public void onClose() {
		this.minecraft.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		super.render(guiGraphics, mouseX, mouseY, partialTicks);
		guiGraphics.drawCenteredString(this.font, this.getTitle(), this.width / 2, this.height / 2 - 110, 0xFFFFFF);
		// With no images, shows the folder's absolute path as a hint; getLocalFolder also creates
		// the folder if it is missing.
		if (files.isEmpty()) {
			Component hint = Component.translatable("gui.mypictureframe.local_empty",
					LocalImageClientTransfer.getLocalFolder().getAbsolutePath());
			guiGraphics.drawCenteredString(this.font, hint, this.width / 2, this.height / 2 - 60, 0xAAAAAA);
		}
	}
}
