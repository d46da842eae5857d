/*
 * Result with a code and message, created only inside this package.
 */
package com.dorvador.rpc.mgr.icbc;

import com.dorvador.rpc.mgr.common.CompoundResult;

public class ICBCResult extends CompoundResult {

	ICBCResult(int code, String msg) {
		super(code, msg);
	}
}
