/*
 * Turns the device's address book into a de-duplicated list of E.164 phone numbers and keeps a
 * lookup from each such number to its contact. Parsing uses libphonenumber with a region taken
 * from the SIM, or from the default locale when the SIM gives none. That region, the user's own
 * raw number and its E.164 form are cached on the shared instance once found. getLocalContacts
 * relies on getCountryCode and getMyStandardPhoneNumber to drop numbers that fail to parse and the
 * user's own number.
 */
package com.fenvozo.messenger.manager;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.fenvozo.messenger.model.ContactModel;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class ContactManager {
    private static final String TAG = "ContactManager";
    private ArrayList<String> localContactCache;
    private String myPhoneNumber;
    private String myStandardPhoneNumber;
    private String simContryCode;

    /**
     * Maps each E.164 number to the contact it came from; getLocalContacts only adds to it, so
     * entries from earlier scans remain.
     */
    private HashMap<String, ContactModel> contactModelHash = new HashMap<String, ContactModel>();

    private static ContactManager contactManager;

    /**
     * The first call creates the shared instance, and later calls return that same one.
     */
    public static ContactManager getInstance() {
        if (contactManager == null) {
            contactManager = new ContactManager();
        }
        return contactManager;
    }

    /**
     * 로컬 연락처 정보를 가져온다.<br/>
     * 중복 번호와 내 번호는 제외하고 standardPhoneNumber 목록을 돌려준다.
     */
    public synchronized ArrayList<String> getLocalContacts(Context context) {
        // A fresh list replaces the previous cache on every call, so the result reflects only this
        // scan.
        localContactCache = new ArrayList<String>();
        HashSet<String> overlapFilter = new HashSet<String>();
        ArrayList<ContactModel> orgContactList = PhoneUtils.getContactList(context);
        ArrayList<String> filteredContactList = new ArrayList<String>();// standardPhoneNumber
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber pn;
        String standardPhoneNumber = null;
        for (ContactModel orgContact : orgContactList) {
            standardPhoneNumber = null;
            try {
                // getSimCountryIso gives a lowercase ISO code while libphonenumber expects
                // uppercase regions; e.g. "010-1234-5678" with region "KR" becomes
                // "+821012345678".
                pn = pnu.parse(orgContact.getOrgPhoneNumber(), getCountryCode(context).toUpperCase());
                standardPhoneNumber = pnu.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
            }
            // 변환할 수 없는 번호는 건너뛴다
            if (standardPhoneNumber == null) {
                continue;
            }
            // Keeps the first contact seen for each E.164 number, so a later "+82 10 1234 5678"
            // that normalises to the same value is skipped. The own-number check applies only once
            // getMyStandardPhoneNumber has parsed something, and while it stays null each call
            // re-attempts that parse.
            if (!overlapFilter.contains(standardPhoneNumber) && (getMyStandardPhoneNumber(context) == null || !standardPhoneNumber.equals(getMyStandardPhoneNumber(context)))) {
                orgContact.setStandardPhoneNumber(standardPhoneNumber);
                contactModelHash.put(standardPhoneNumber, orgContact);
                overlapFilter.add(standardPhoneNumber);
                filteredContactList.add(standardPhoneNumber);
            }
        }
        localContactCache.addAll(filteredContactList);
        return localContactCache;
    }

    /**
     * 국가코드를 가져온다. <br/>
     * SIM 을 사용중인 디바이스라면 sim에서 추출한 국가코드를 사용하고,
     * SIM이 없는 디바이스라면(ex. ipod, pad) locale 을 이용해서 국가코드를 추출한다.
     */
    public String getCountryCode(Context context) {
        if (P.isNull(simContryCode)) {// 비어있다면
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simContryCode = telephonyManager.getSimCountryIso();
        }
        if (P.isNull(simContryCode)) {// 비어있다면
            // If the SIM gives nothing, the locale's country is stored instead, so later calls
            // skip TelephonyManager unless that is empty too.
            Locale locale = Locale.getDefault();
            simContryCode = locale.getCountry();
        }
        return simContryCode;
    }


    /**
     * standard phone number 로 변환한다. <br/>
     * 구글의 그것을 쓰거나 아니면 구현이 필요하다.<br/>
     * 우선은 구글의 그것을 가져다 쓴다.
     */
    public String changeStandardPhoneNumber(Context context, String orgNmber, String countryCode) {
        String standardPhoneNumber = null;
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber pn;
        try {
            // With a null region, parse accepts only numbers written with a leading "+"; others
            // throw, and the method then returns null.
            pn = pnu.parse(orgNmber, countryCode != null ? countryCode.toUpperCase() : null);
            standardPhoneNumber = pnu.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);

        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return standardPhoneNumber;
    }

    public String getMyStandardPhoneNumber(Context context) {
        // Stays null when parsing fails, and an empty own number from getMyPhoneNumber fails, so
        // in that case the parse is retried on each call.
        if (myStandardPhoneNumber == null) {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber pn;
            try {
                pn = pnu.parse(getMyPhoneNumber(context), getCountryCode(context).toUpperCase());
                myStandardPhoneNumber = pnu.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);

            } catch (NumberParseException e) {
            }
        }
        return myStandardPhoneNumber;
    }

    public String getMyPhoneNumber(Context context) {
        if (myPhoneNumber == null) {
            myPhoneNumber = PhoneUtils.getMyNumber(context);
            // A missing number is stored as "", so PhoneUtils is asked only once.
            if (myPhoneNumber == null) {
                myPhoneNumber = "";
            }
        }
        return myPhoneNumber;
    }

    /**
     * Returns the field itself, so callers see later additions from getLocalContacts.
     */
    public HashMap<String, ContactModel> getContactModelHash() {
        return contactModelHash;
    }
}
