/*
 * Runs one MainMenu action chosen by a code fixed at construction. Codes 0 to 6 map to the menu,
 * idle, card reading, card error, finish, reader restart and reader release steps; any other code,
 * such as 7, checks the reader state.
 */
package com.sellanix.conexionmovilsube;

public final class MainMenuRunnable implements Runnable {

    public final int code;
    public final MainMenu menu;

    public MainMenuRunnable(MainMenu menu, int code) {
        this.code = code;
        this.menu = menu;
    }

    @Override public void run() {
        switch (code) {
            case 0 -> MainMenu.showMainMenu(menu);
            case 1 -> MainMenu.showIdleScreen(menu);
            case 2 -> MainMenu.showCardReading(menu);
            case 3 -> MainMenu.showCardError(menu);
            case 4 -> menu.finish();
            case 5 -> MainMenu.restartReader(menu);
            case 6 -> MainMenu.releaseReader(menu);
            default -> MainMenu.checkReaderState(menu);
        }
    }

}
