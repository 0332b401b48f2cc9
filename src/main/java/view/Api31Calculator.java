package view;

/** Insets on API 31, as LegacyCalculator. */
public class Api31Calculator extends LegacyCalculator {
}
