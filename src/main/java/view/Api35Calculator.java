package view;

/** Insets on API 35, as LegacyCalculator. */
public class Api35Calculator extends LegacyCalculator {
}
