/*
 * Describes one signing call. Fluent setters fill the fields, and getParam returns the object
 * itself, so ApiParams.Params.toJson serializes these fields under the method name signature.Sign.
 */
package com.dorvador.rpc.mgr.model.api;

import java.util.HashMap;
import java.util.Map;

public class Signature extends ApiParams.Params<Signature> {
    /**
     * Gson writes these under their declared field names, capitalized as shown. PageRange starts
     * empty, so it is always present, while unset fields stay null and are left out under Gson's
     * default settings.
     */
    private String OesName, SealId, Password, PageRange = "";
    private Integer XPos, YPos;

    private Map<String, String> ExtendParam;

    @Override
    protected Signature getParam() {
        return this;
    }

    public String getOesName() {
        return OesName;
    }

    public Signature setOesName(String oesName) {
        OesName = oesName;
        return this;
    }

    public String getSealID() {
		return SealId;
	}

	public Signature setSealID(String sealID) {
		this.SealId = sealID;
		return this;
	}

	public String getPassword() {
        return Password;
    }

    public Signature setPassword(String password) {
        Password = password;
        return this;
    }

    public String getPageRange() {
        return PageRange;
    }

    /**
     * Takes a zero-based page index and stores it one-based in a comma list: addPageRange(0) then
     * addPageRange(2) gives "1,3".
     */
    public Signature addPageRange(int pageRange) {
        pageRange++;
        if (this.PageRange.length() == 0) {
            this.PageRange = "" + pageRange;
        } else {
            this.PageRange = this.PageRange + "," + pageRange;
        }
        return this;
    }

    public Integer getXPos() {
        return XPos;
    }

    public Signature setXPos(Integer x) {
        this.XPos = x;
        return this;
    }

    public Integer getYPos() {
        return YPos;
    }

    public Signature setYPos(Integer y) {
        this.YPos = y;
        return this;
    }

    /**
     * Keys are enum constant names such as Param_TimeStamp; adding the same key again replaces its
     * earlier value.
     */
    public Signature addExtendParam(SignatureExtendKey signatureExtendKey, String json) {
        if (ExtendParam == null) {
            ExtendParam = new HashMap<>();
        }

        ExtendParam.put(signatureExtendKey.name(), json);
        return this;
    }

    @Override
    public String getMethodName() {
        return "signature.Sign";
    }

    public static enum SignatureExtendKey {
        Param_Sign,
        Param_RawSign,
        Param_GetSealList,
        Param_GetCertList,
        Param_GetSealImage,
        Param_GetSeal,
        Param_GetDigestMethod,
        Param_GetSignMethod,
        Param_TimeStamp,
    }
}
