package view;

/** Insets on API 30, as LegacyCalculator. */
public class Api30Calculator extends LegacyCalculator {
}
