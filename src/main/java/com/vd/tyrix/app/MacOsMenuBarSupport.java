/*
 * Sets up the macOS application menu for the Swing app in three parts. Startup system properties
 * choose the screen menu bar and the application name, java.awt.Desktop handlers route About and
 * Settings, and a native AppKit menu is built through raw Objective-C messages sent with JNA.
 * installIfEnabled stores the About and Settings actions in shared volatile fields and then queues
 * request on the Swing event thread. request adds an install method to NSApplication's class and
 * runs install on the AppKit main thread, either directly or through performSelectorOnMainThread.
 * install adds the action methods, builds the menu with the shared application as target, and
 * attaches it to the first main-menu item; the native callbacks hand the stored actions back to
 * the Swing event thread.
 */
package com.vd.tyrix.app;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.settings.model.UiSettings;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.QuitStrategy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

/**
 * macOS menu bar hookup for Tyrix.
 *
 * <p>Configures the screen menu bar startup properties, registers the Desktop About/Settings
 * handlers and builds the native AppKit application menu with About/Settings/Services/Hide/Quit
 * items.
 */
final class MacOsMenuBarSupport {

    static final String SCREEN_MENU_BAR_PROPERTY = "apple.laf.useScreenMenuBar";
    private static final String APPLICATION_NAME_PROPERTY = "apple.awt.application.name";
    private static final String DEFAULT_APPLICATION_NAME = "Tyrix";
    /**
     * Selectors added as new methods on the shared application's class. class_addMethod refuses a
     * selector the class already has, so these names must not clash with existing ones.
     */
    private static final String TYRIX_ABOUT_SELECTOR = "tyrixShowAbout:";
    private static final String TYRIX_PREFERENCES_SELECTOR = "tyrixShowPreferences:";
    private static final String TYRIX_QUIT_SELECTOR = "tyrixTerminate:";
    private static final String TYRIX_INSTALL_APPLICATION_MENU_SELECTOR = "tyrixInstallApplicationMenu:";
    /**
     * Run-loop modes passed to performSelectorOnMainThread, so the deferred install also runs
     * while a modal panel or menu tracking holds the main run loop, not only in the default mode.
     */
    private static final String RUN_LOOP_MODE_DEFAULT = "kCFRunLoopDefaultMode";
    private static final String RUN_LOOP_MODE_COMMON = "kCFRunLoopCommonModes";
    private static final String RUN_LOOP_MODE_MODAL_PANEL = "NSModalPanelRunLoopMode";
    private static final String RUN_LOOP_MODE_EVENT_TRACKING = "NSEventTrackingRunLoopMode";
    /**
     * NSEvent modifier masks: Option is bit 19 (524288) and Command is bit 20 (1048576). OR-ed
     * together for Hide Others, they give 1572864.
     */
    private static final long NSEVENT_MODIFIER_FLAG_OPTION = 1L << 19;
    private static final long NSEVENT_MODIFIER_FLAG_COMMAND = 1L << 20;

    /**
     * Read by both the Desktop handlers and the native callbacks. The fields are volatile so a
     * later installIfEnabled is seen by the AppKit main thread, and the no-op defaults keep
     * invokeLater from ever receiving null.
     */
    private static volatile Runnable aboutAction = () -> {};
    private static volatile Runnable settingsAction = () -> {};

    /**
     * Native method bodies are held in static finals so JNA's callback objects stay reachable for
     * as long as AppKit can call them. Each one runs on the AppKit main thread and forwards the
     * current action to the Swing event thread.
     */
    private static final ObjcActionCallback TYRIX_ABOUT_ACTION = (self, selector, sender) ->
            SwingUtilities.invokeLater(aboutAction);

    private static final ObjcActionCallback TYRIX_PREFERENCES_ACTION = (self, selector, sender) ->
            SwingUtilities.invokeLater(settingsAction);

    /**
     * Sends terminate: to self, which is the NSApplication instance the method was added to, and
     * passes the menu item along as sender.
     */
    private static final ObjcActionCallback TYRIX_QUIT_ACTION = (self, selector, sender) ->
            new ObjectiveCBridge().sendVoid(self, "terminate:", sender);

    /**
     * Body of the install selector that request schedules on the main thread. It reads the
     * application name again at the time it runs.
     */
    private static final ObjcActionCallback TYRIX_INSTALL_APPLICATION_MENU_ACTION = (self, selector, sender) ->
            new NativeApplicationMenuInstaller(applicationName()).install();

    private MacOsMenuBarSupport() {
    }

    /**
     * Returns false outside macOS, for null settings and for a null theme mode; otherwise the
     * theme mode decides.
     */
    static boolean isNativeMenuBarEnabled(UiSettings settings) {
        return PlatformSupport.isMacOs()
                && settings != null
                && settings.uiThemeMode() != null
                && settings.uiThemeMode().supportsNativeMacMenuBar();
    }

    /**
     * Does nothing outside macOS. On macOS the screen menu bar property is always written, as
     * "true" or "false", while a null or blank name leaves any existing application name property
     * unchanged.
     */
    static void configureStartupProperties(UiSettings settings, String applicationName) {
        if (!PlatformSupport.isMacOs()) {
            return;
        }

        boolean nativeMenuBarEnabled = isNativeMenuBarEnabled(settings);
        System.setProperty(SCREEN_MENU_BAR_PROPERTY, Boolean.toString(nativeMenuBarEnabled));
        if (applicationName != null && !applicationName.isBlank()) {
            System.setProperty(APPLICATION_NAME_PROPERTY, applicationName);
        }
    }

    /**
     * Returns early when disabled or when java.awt.Desktop is unsupported, leaving the stored
     * actions as they were. Null actions are replaced by no-ops before any handler can read them.
     */
    static void installIfEnabled(boolean enabled, Runnable aboutAction, Runnable settingsAction) {
        if (!enabled || !Desktop.isDesktopSupported()) {
            return;
        }

        MacOsMenuBarSupport.aboutAction = aboutAction == null ? () -> {} : aboutAction;
        MacOsMenuBarSupport.settingsAction = settingsAction == null ? () -> {} : settingsAction;

        Desktop desktop = Desktop.getDesktop();
        // Asks the runtime to close all windows on a system quit request instead of exiting the
        // JVM directly.
        desktop.setQuitStrategy(QuitStrategy.CLOSE_ALL_WINDOWS);
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            // The handlers read the static field when the event arrives, not the parameter, so a
            // later reinstall changes what they run.
            desktop.setAboutHandler((AboutEvent event) ->
                    SwingUtilities.invokeLater(MacOsMenuBarSupport.aboutAction));
        }
        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler((PreferencesEvent event) ->
                    SwingUtilities.invokeLater(MacOsMenuBarSupport.settingsAction));
        }

        // The native menu build is queued only after the handlers and actions are in place.
        installApplicationMenuIfEnabled(true);
    }

    /**
     * Rebuilds AppKit's NSApplication application menu as a deferred action on the Swing
     * event thread; the actual installation runs on the AppKit main thread.
     */
    static void installApplicationMenuIfEnabled(boolean enabled) {
        // Outside macOS this returns before any JNA library is loaded, because only request
        // creates an ObjectiveCBridge.
        if (!enabled || !PlatformSupport.isMacOs()) {
            return;
        }
        SwingUtilities.invokeLater(NativeApplicationMenuInstaller::request);
    }

    /**
     * Null or blank names fall back to the default, and other names are trimmed. For example, "
     * Tyrix  " becomes "Tyrix" and fills both the Hide and Quit labels. Titles are looked up
     * through I18n on each call.
     */
    static ApplicationMenuLabels applicationMenuLabels(String applicationName) {
        String appName = applicationName == null || applicationName.isBlank()
                ? DEFAULT_APPLICATION_NAME
                : applicationName.trim();
        return new ApplicationMenuLabels(
                I18n.tr("menu.about"),
                I18n.tr("menu.settings_open"),
                I18n.tr("menu.services"),
                I18n.tr("menu.hide_app", appName),
                I18n.tr("menu.hide_others"),
                I18n.tr("menu.show_all"),
                I18n.tr("menu.quit_app", appName)
        );
    }

    /**
     * Reads the name written by configureStartupProperties. Unset, empty or whitespace-only values
     * give the default.
     */
    private static String applicationName() {
        String name = System.getProperty(APPLICATION_NAME_PROPERTY);
        return name == null || name.isBlank() ? DEFAULT_APPLICATION_NAME : name.trim();
    }

    /**
     * Immutable holder of the seven application menu titles, built only by applicationMenuLabels.
     */
    static final class ApplicationMenuLabels {
        private final String about;
        private final String settings;
        private final String services;
        private final String hideApp;
        private final String hideOthers;
        private final String showAll;
        private final String quit;

        private ApplicationMenuLabels(String about,
                                      String settings,
                                      String services,
                                      String hideApp,
                                      String hideOthers,
                                      String showAll,
                                      String quit) {
            this.about = about;
            this.settings = settings;
            this.services = services;
            this.hideApp = hideApp;
            this.hideOthers = hideOthers;
            this.showAll = showAll;
            this.quit = quit;
        }

        String about() {
            return about;
        }

        String settings() {
            return settings;
        }

        String services() {
            return services;
        }

        String hideApp() {
            return hideApp;
        }

        String hideOthers() {
            return hideOthers;
        }

        String showAll() {
            return showAll;
        }

        String quit() {
            return quit;
        }
    }

    /**
     * Builds the menu on the AppKit main thread. Each instance owns its own bridge and keeps the
     * name captured when it was created.
     */
    private static final class NativeApplicationMenuInstaller {
        private final String applicationName;
        private final ObjectiveCBridge objectiveC = new ObjectiveCBridge();

        private NativeApplicationMenuInstaller(String applicationName) {
            this.applicationName = applicationName;
        }

        /**
         * Runs on the Swing event thread after being queued by installApplicationMenuIfEnabled. It
         * must add the install selector to NSApplication's class first, because
         * performSelectorOnMainThread needs a method the application answers to. waitUntilDone is
         * false, so the event thread does not wait for the main thread.
         */
        private static void request() {
            ObjectiveCBridge objectiveC = new ObjectiveCBridge();
            // Java threads have no autorelease pool of their own. A local pool catches the
            // autoreleased NSString and NSArray objects and is drained in finally, even on early
            // return.
            Pointer pool = objectiveC.createAutoreleasePool();
            try {
                Pointer app = objectiveC.sendPointer(objectiveC.classPointer("NSApplication"), "sharedApplication");
                if (ObjectiveCBridge.isNull(app)) {
                    return;
                }

                Pointer appClass = objectiveC.sendPointer(app, "class");
                objectiveC.addMethodIfMissing(appClass, TYRIX_INSTALL_APPLICATION_MENU_SELECTOR,
                        TYRIX_INSTALL_APPLICATION_MENU_ACTION);
                if (objectiveC.isMainThread()) {
                    new NativeApplicationMenuInstaller(applicationName()).install();
                } else {
                    objectiveC.performSelectorOnMainThread(app, TYRIX_INSTALL_APPLICATION_MENU_SELECTOR, false,
                            RUN_LOOP_MODE_DEFAULT,
                            RUN_LOOP_MODE_COMMON,
                            RUN_LOOP_MODE_MODAL_PANEL,
                            RUN_LOOP_MODE_EVENT_TRACKING);
                }
            } finally {
                objectiveC.drainAutoreleasePool(pool);
            }
        }

        /**
         * Order matters: the action methods are added before any item that names their selectors
         * is created. The new menu is attached to the main menu only in the last step, so a
         * failure before that leaves the current first item's title and submenu unchanged.
         */
        private void install() {
            Pointer pool = objectiveC.createAutoreleasePool();
            try {
                Pointer app = objectiveC.sendPointer(objectiveC.classPointer("NSApplication"), "sharedApplication");
                if (ObjectiveCBridge.isNull(app)) {
                    return;
                }
                installAppActions(app);

                ApplicationMenuLabels labels = applicationMenuLabels(applicationName);
                Pointer appMenu = createMenu(applicationName);
                Pointer servicesMenu = createMenu(labels.services());

                addMenuItem(appMenu, createMenuItem(
                        labels.about(), TYRIX_ABOUT_SELECTOR, "", 0, app));
                addMenuItem(appMenu, createMenuItem(
                        labels.settings(), TYRIX_PREFERENCES_SELECTOR, ",", NSEVENT_MODIFIER_FLAG_COMMAND, app));
                addSeparator(appMenu);

                addMenuItem(appMenu, createSubmenuItem(labels.services(), servicesMenu));
                // Registering the submenu as the services menu lets AppKit fill it with Services
                // entries.
                objectiveC.sendVoid(app, "setServicesMenu:", servicesMenu);
                addSeparator(appMenu);

                // Hide and Hide Others share the key h and differ only by the Option bit in the
                // mask. hide:, hideOtherApplications: and unhideAllApplications: are
                // NSApplication's own actions, so they need no added method.
                addMenuItem(appMenu, createMenuItem(
                        labels.hideApp(), "hide:", "h", NSEVENT_MODIFIER_FLAG_COMMAND, app));
                addMenuItem(appMenu, createMenuItem(
                        labels.hideOthers(), "hideOtherApplications:", "h",
                        NSEVENT_MODIFIER_FLAG_COMMAND | NSEVENT_MODIFIER_FLAG_OPTION, app));
                addMenuItem(appMenu, createMenuItem(
                        labels.showAll(), "unhideAllApplications:", "", 0, app));
                addSeparator(appMenu);

                // Quit targets the added method, which forwards to terminate:, and has the
                // shortcut Command+Q.
                addMenuItem(appMenu, createMenuItem(
                        labels.quit(), TYRIX_QUIT_SELECTOR, "q", NSEVENT_MODIFIER_FLAG_COMMAND, app));

                installApplicationMenu(app, appMenu);
            } catch (RuntimeException ignored) {
                // Failures while building the native menu are ignored.
            } finally {
                objectiveC.drainAutoreleasePool(pool);
            }
        }

        /**
         * Adds the three action methods to the runtime class of the shared application. On later
         * installs class_addMethod refuses them, and its result is not checked.
         */
        private void installAppActions(Pointer app) {
            Pointer appClass = objectiveC.sendPointer(app, "class");
            objectiveC.addMethodIfMissing(appClass, TYRIX_ABOUT_SELECTOR, TYRIX_ABOUT_ACTION);
            objectiveC.addMethodIfMissing(appClass, TYRIX_PREFERENCES_SELECTOR, TYRIX_PREFERENCES_ACTION);
            objectiveC.addMethodIfMissing(appClass, TYRIX_QUIT_SELECTOR, TYRIX_QUIT_ACTION);
        }

        private void installApplicationMenu(Pointer app, Pointer appMenu) {
            // Index 0 of the main menu holds the application menu. If mainMenu or that item is
            // nil, the bridge returns null and neither the title nor the submenu is set.
            Pointer mainMenu = objectiveC.sendPointer(app, "mainMenu");
            Pointer appMenuItem = objectiveC.sendPointer(mainMenu, "itemAtIndex:", 0L);

            if (!ObjectiveCBridge.isNull(appMenuItem)) {
                objectiveC.sendVoid(appMenuItem, "setTitle:", objectiveC.nsString(applicationName));
                objectiveC.sendVoid(appMenuItem, "setSubmenu:", appMenu);
            }

            // respondsToSelector: guards setAppleMenu:, so the message is sent only when the
            // application answers to it.
            if (objectiveC.sendBoolean(app, "respondsToSelector:", objectiveC.selector("setAppleMenu:"))) {
                objectiveC.sendVoid(app, "setAppleMenu:", appMenu);
            }
        }

        /**
         * alloc and init return an owned object, and autorelease hands that ownership to the
         * current pool. The menu survives the drain only because a menu item or the application
         * retains it.
         */
        private Pointer createMenu(String title) {
            Pointer menu = objectiveC.sendPointer(objectiveC.classPointer("NSMenu"), "alloc");
            menu = objectiveC.sendPointer(menu, "initWithTitle:", objectiveC.nsString(title));
            return objectiveC.sendPointer(menu, "autorelease");
        }

        private Pointer createMenuItem(String title,
                                       String selectorName,
                                       String keyEquivalent,
                                       long modifierMask,
                                       Pointer target) {
            Pointer item = objectiveC.sendPointer(objectiveC.classPointer("NSMenuItem"), "alloc");
            // A null key equivalent becomes empty, and the modifier mask is applied only when
            // there is a key.
            String effectiveKeyEquivalent = keyEquivalent == null ? "" : keyEquivalent;
            item = objectiveC.sendPointer(item, "initWithTitle:action:keyEquivalent:",
                    objectiveC.nsString(title),
                    objectiveC.selector(selectorName),
                    objectiveC.nsString(effectiveKeyEquivalent));
            item = objectiveC.sendPointer(item, "autorelease");
            // Every item targets the shared application, where both the added and the built-in
            // action methods live.
            objectiveC.sendVoid(item, "setTarget:", target);
            if (!effectiveKeyEquivalent.isEmpty()) {
                objectiveC.sendVoid(item, "setKeyEquivalentModifierMask:", modifierMask);
            }
            return item;
        }

        /**
         * A null selector becomes a nil action, so choosing this item only opens its submenu.
         */
        private Pointer createSubmenuItem(String title, Pointer submenu) {
            Pointer item = objectiveC.sendPointer(objectiveC.classPointer("NSMenuItem"), "alloc");
            item = objectiveC.sendPointer(item, "initWithTitle:action:keyEquivalent:",
                    objectiveC.nsString(title),
                    null,
                    objectiveC.nsString(""));
            item = objectiveC.sendPointer(item, "autorelease");
            objectiveC.sendVoid(item, "setSubmenu:", submenu);
            return item;
        }

        private void addMenuItem(Pointer menu, Pointer item) {
            objectiveC.sendVoid(menu, "addItem:", item);
        }

        private void addSeparator(Pointer menu) {
            // separatorItem is a class factory that returns an autoreleased item, so no alloc or
            // autorelease is needed here.
            objectiveC.sendVoid(menu, "addItem:", objectiveC.sendPointer(objectiveC.classPointer("NSMenuItem"), "separatorItem"));
        }
    }

    /**
     * Thin JNA wrapper over the Objective-C runtime. Classes and selectors are resolved by name
     * and cached per instance, and every message goes through objc_msgSend with the receiver and
     * selector placed before the arguments.
     */
    private static final class ObjectiveCBridge {
        private final Function objcGetClass;
        private final Function selRegisterName;
        private final Function objcMsgSend;
        private final Function classAddMethod;
        private final Map<String, Pointer> classes = new ConcurrentHashMap<>();
        private final Map<String, Pointer> selectors = new ConcurrentHashMap<>();

        /**
         * Loading Foundation and AppKit first registers their classes with the runtime, so
         * objc_getClass can find NSString, NSMenu and NSApplication.
         */
        private ObjectiveCBridge() {
            NativeLibrary.getInstance("Foundation");
            NativeLibrary.getInstance("AppKit");
            NativeLibrary objc = NativeLibrary.getInstance("objc");
            this.objcGetClass = objc.getFunction("objc_getClass");
            this.selRegisterName = objc.getFunction("sel_registerName");
            this.objcMsgSend = objc.getFunction("objc_msgSend");
            this.classAddMethod = objc.getFunction("class_addMethod");
        }

        private Pointer createAutoreleasePool() {
            Pointer poolClass = classPointer("NSAutoreleasePool");
            Pointer allocatedPool = sendPointer(poolClass, "alloc");
            return sendPointer(allocatedPool, "init");
        }

        private void drainAutoreleasePool(Pointer pool) {
            if (!isNull(pool)) {
                sendVoid(pool, "drain");
            }
        }

        private Pointer nsString(String value) {
            // JNA passes the Java string as a C string. The returned NSString is autoreleased, so
            // it must be created inside an active pool.
            return sendPointer(classPointer("NSString"), "stringWithUTF8String:", value);
        }

        private boolean isMainThread() {
            return sendBoolean(classPointer("NSThread"), "isMainThread");
        }

        /**
         * Returns an autoreleased mutable array. Null or blank entries are skipped, so ("a", null,
         * "") yields one element.
         */
        private Pointer nsArray(String... values) {
            Pointer array = sendPointer(classPointer("NSMutableArray"), "array");
            if (isNull(array) || values == null) {
                return array;
            }
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    sendVoid(array, "addObject:", nsString(value));
                }
            }
            return array;
        }

        private void performSelectorOnMainThread(Pointer receiver,
                                                 String selectorName,
                                                 boolean waitUntilDone,
                                                 String... modes) {
            // The BOOL argument is passed as int 1 or 0, and the object argument is nil.
            sendVoid(receiver,
                    "performSelectorOnMainThread:withObject:waitUntilDone:modes:",
                    selector(selectorName),
                    null,
                    waitUntilDone ? 1 : 0,
                    nsArray(modes));
        }

        /**
         * A null or zero receiver returns null without a native call, much like messaging nil in
         * Objective-C, so chained calls on a missing object just yield null.
         */
        private Pointer sendPointer(Pointer receiver, String selector, Object... args) {
            if (isNull(receiver)) {
                return null;
            }
            return objcMsgSend.invokePointer(arguments(receiver, selector(selector), args));
        }

        private boolean sendBoolean(Pointer receiver, String selector, Object... args) {
            // The int result is read as a BOOL: any non-zero value is true, and a null receiver
            // gives false.
            return !isNull(receiver) && objcMsgSend.invokeInt(arguments(receiver, selector(selector), args)) != 0;
        }

        private void sendVoid(Pointer receiver, String selector, Object... args) {
            if (!isNull(receiver)) {
                objcMsgSend.invokeVoid(arguments(receiver, selector(selector), args));
            }
        }

        private Pointer classPointer(String className) {
            // computeIfAbsent stores no null result, so a class that cannot be found is looked up
            // again on the next call.
            return classes.computeIfAbsent(className, name -> objcGetClass.invokePointer(new Object[]{name}));
        }

        private Pointer selector(String selectorName) {
            // Blank names give a null selector, which is passed as a nil SEL.
            if (selectorName == null || selectorName.isBlank()) {
                return null;
            }
            return selectors.computeIfAbsent(selectorName, name -> selRegisterName.invokePointer(new Object[]{name}));
        }

        private void addMethodIfMissing(Pointer classPointer, String selectorName, ObjcActionCallback callback) {
            // The type encoding v@:@ describes a void method taking self, _cmd and one object,
            // matching ObjcActionCallback. class_addMethod adds nothing when the selector already
            // exists, so repeated installs keep the first implementation.
            classAddMethod.invokeInt(new Object[]{classPointer, selector(selectorName), callback, "v@:@"});
        }

        private Object[] arguments(Pointer receiver, Pointer selector, Object... args) {
            // Example: sendVoid(item, "setTarget:", app) builds [item, SEL setTarget:, app], the
            // argument order objc_msgSend expects.
            Object[] arguments = new Object[2 + (args == null ? 0 : args.length)];
            arguments[0] = receiver;
            arguments[1] = selector;
            if (args != null && args.length > 0) {
                System.arraycopy(args, 0, arguments, 2, args.length);
            }
            return arguments;
        }

        private static boolean isNull(Pointer pointer) {
            // Treats both a Java null and a Pointer at address 0 as nil.
            return pointer == null || Pointer.nativeValue(pointer) == 0L;
        }
    }

    /**
     * Java shape of the added method's implementation: self is the receiver, cmd is the selector
     * being invoked and sender is the menu item.
     */
    private interface ObjcActionCallback extends Callback {
        void callback(Pointer self, Pointer cmd, Pointer sender);
    }
}
