package view;

/** Insets on API 34, as LegacyCalculator. */
public class Api34Calculator extends LegacyCalculator {
}
