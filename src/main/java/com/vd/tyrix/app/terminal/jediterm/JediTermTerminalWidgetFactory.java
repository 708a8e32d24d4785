/*
 * Creates JediTerm widgets already connected to a given TTY connector. The TerminalSettings
 * overloads wrap the settings in a provider and build a TyrixJediTermWidget, which alone can take
 * new settings later through applyTerminalSettings. The SettingsProvider overload builds a plain
 * JediTermWidget unless the provider is null.
 */
package com.vd.tyrix.app.terminal.jediterm;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.settings.SettingsProvider;
import com.vd.tyrix.settings.model.TerminalSettings;

import java.util.Objects;

public final class JediTermTerminalWidgetFactory {
  private JediTermTerminalWidgetFactory() {}

  public static JediTermWidget create(final TtyConnector connector) {
    return create(connector, TerminalSettings.defaults());
  }

  public static JediTermWidget create(
      final TtyConnector connector, final TerminalSettings settings) {
    // The connector is checked before any widget is built, so a null connector fails fast with a
    // named exception.
    Objects.requireNonNull(connector, "connector");
    final TyrixTerminalSettingsProvider settingsProvider =
        new TyrixTerminalSettingsProvider(settings);
    final JediTermWidget widget = new TyrixJediTermWidget(settingsProvider);
    widget.setTtyConnector(connector);
    return widget;
  }

  public static JediTermWidget create(
      final TtyConnector connector, final SettingsProvider settingsProvider) {
    // A null provider falls back to default settings, which yields a Tyrix widget rather than a
    // plain one.
    if (settingsProvider == null) {
      return create(connector, TerminalSettings.defaults());
    }
    Objects.requireNonNull(connector, "connector");
    final JediTermWidget widget = new JediTermWidget(settingsProvider);
    widget.setTtyConnector(connector);
    return widget;
  }

  public static void applyTerminalSettings(
      final JediTermWidget widget, final TerminalSettings settings) {
    // Widgets not created by the TerminalSettings overloads are silently left unchanged.
    if (widget instanceof TyrixJediTermWidget tyrixWidget) {
      tyrixWidget.applyTerminalSettings(settings);
    }
  }
}
