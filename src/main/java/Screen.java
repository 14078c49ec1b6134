/*
 * Abstract base whose hooks all have empty bodies, so a subclass overrides only the ones it needs;
 * IntroScreen, for instance, overrides the tick, render and key hooks.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	
	void init() {
  }
  void onLeave() {
  }
  void onPause() {
  }
  void onResume() {
  }
  void onShow() {
  }
  void onHide() {
  }
  void onDraw() {
  }
  void onCreate() {
  }
  void onDestroy() {
  }
  void onUpdate() {
  }
  void onReset() {
  }
  void onFocus() {
  }
  void onBlur() {
  }
  void onKeyDown() {
  }
  void onKeyUp() {
  }
  void onPointerDown() {
  }
  void onPointerUp() {
  }
  void onPointerMove() {
  }
  void onTimer() {
  }
  void onSave() {
  }
  void onRelease() {
  }
  void onTick() {
  }
  void render(Graphics graphics) {
  }
  void onKeyPress(int keyCode) {
  }
  void onKeyRelease(int keyCode) {
  }
}
