/*
 * Adds nothing to BaseNomadActivity, only a separate activity class.
 */
package com.lansavia.nomad;

public class SugarNomadActivity extends BaseNomadActivity {
}
