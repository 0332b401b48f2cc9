package view;

/** Insets on API 29, as LegacyCalculator. */
public class Api29Calculator extends LegacyCalculator {
}
