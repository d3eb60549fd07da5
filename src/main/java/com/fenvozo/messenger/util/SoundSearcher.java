package com.fenvozo.messenger.util;

public class SoundSearcher {
	private static final char HANGUL_BEGIN_UNICODE  = 44032; 		// 가
	private static final char HANGUL_LAST_UNICODE   = 55203; 		// 힣
	/**
	 * Each initial consonant covers 588 syllables. 19 initials × 588 = 11172, and 44032 + 11172 −
	 * 1 = 55203.
	 */
	private static final char HANGUL_BASE_UNIT      = 588;			//각자음마다 가지는 글자수
	
	
	/**
	 * The display table folds each tense consonant into its plain form for grouping (ㄲ is shown as
	 * ㄱ). The search table keeps them distinct, so both tables must stay 19 entries long and in
	 * the same order.
	 */
	private static final char[] DISPLAY_INITIAL_SOUND    = { 
															'ㄱ', 'ㄱ', 'ㄴ',		//가 ~
															'ㄷ', 'ㄷ', 'ㄹ',		//다 ~
															'ㅁ', 'ㅂ', 'ㅂ',		//마 ~
															'ㅅ','ㅅ','ㅇ',			//사 ~
															'ㅈ', 'ㅈ', 'ㅊ', 		//자 ~
															'ㅋ','ㅌ',  'ㅍ',		//카 ~	
															'ㅎ'					//하~
														 };
	
	private static final char[] SEARCH_INITIAL_SOUND	= {  
															'ㄱ', 'ㄲ', 'ㄴ',		//가 ~
															'ㄷ', 'ㄸ', 'ㄹ',		//다 ~
															'ㅁ', 'ㅂ', 'ㅃ',		//마 ~
															'ㅅ','ㅆ','ㅇ',			//사 ~
															'ㅈ', 'ㅉ', 'ㅊ', 		//자 ~
															'ㅋ','ㅌ',  'ㅍ',		//카 ~	
															'ㅎ'			//하~
														  };
	
	


	/**
	 * 한글 초성을 활용한 검색 부분
	 * 
	 * @param value  : 원본 문자열
	 * @param search : 초성으로 검색하고자 하는 문자열
	 * @return value에 search가 포함되어 있는지 여부를 return
	 */
	public static boolean matchString(String value, String search) {
		// An empty search returns true. A search longer than value returns false. A null argument
		// throws.
		int valueOffset 	= 0;
		int searchIndex 	= 0;
		int sLength 		= search.length();
		int maxOffset 		= value.length() - search.length();
		
		boolean matched 		= false;
		
		if ( maxOffset < 0 )
			return false;
		
		while (true) {
			searchIndex = 0;

			while (true) {	
				if (searchIndex == sLength)
					return true;

				matched = false;

				// Where the search character is an initial consonant and the value character is a
				// syllable, only the syllable's initial is compared. For example, "ㄱㄷ" matches
				// "홍길동" at offset 1. Any other character must be equal.
				if ( isInitialSound(search.charAt(searchIndex)) && isHangul(value.charAt(valueOffset + searchIndex)) ) {
					if ( getInitialSound(value.charAt(valueOffset + searchIndex)) == search.charAt(searchIndex) )
						matched = true;
				} 
				else {
					if ( value.charAt(valueOffset + searchIndex) == search.charAt(searchIndex) )
						matched = true;
				}
					
				if ( matched )
					searchIndex++;
				
				if ( !matched )
					break;
			}

			// This is a naive sliding match: every offset from 0 to maxOffset is tried in order.
			valueOffset++;
			
			if ( valueOffset > maxOffset )
				break;
		}

		return false;
	}
	
	/**
	 * 파라매터 c가 한글인지 확인하는 부분
	 * @param c
	 * @return 한글인지 return
	 */
	public static boolean isHangul(char c) {
		return HANGUL_BEGIN_UNICODE <= c && c <= HANGUL_LAST_UNICODE;
	}
	
	/**
	 * [가-힣] 해당 문자들에 대해서 초성 단위 리스트를 획득한다.
	 * @param c
	 * @return
	 */
	private static char getInitialSound(char c) {
		// The caller must pass a syllable inside the Hangul range, or the index falls outside the
		// table. For example, an offset of 1200 gives 1200 / 588 = 2, which is 'ㄴ'.
		int hanBegin = (c - HANGUL_BEGIN_UNICODE);
		int index = hanBegin / HANGUL_BASE_UNIT;
		return SEARCH_INITIAL_SOUND[index];
	}
	
	
	/**
	 * 초성 비교시 사용. 해당 문자가 초성인지 확인하는 부분.
	 * @param searchar
	 * @return 초성인지 여부를 return
	 */
	public static boolean isInitialSound(char searchar) {
		for (char c : SEARCH_INITIAL_SOUND) {
			if (c == searchar) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 영문자(소문자, 대문자) 확인.
	 * @param c
	 * @return
	 */
	public static boolean isEnglish(char c) {
		return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z');
	}
	
	/**
	 * 첫글자가 한글,영문,특수문자 판별
	 * @param c
	 * @return
	 */
	public static char getFirstElement(char c){
		
		if( isHangul(c) )
		{
			c = DISPLAY_INITIAL_SOUND[ (c - HANGUL_BEGIN_UNICODE) / HANGUL_BASE_UNIT ];
		}
		else if( !isEnglish(c) )
		{
			// Anything that is neither a Hangul syllable nor an ASCII letter is grouped under '#'.
			// Compatibility jamo are grouped there too.
			c = '#';	//특수문자
		}
		
		return c;
	}
	
	
	/**
	 * Returns a SQL BETWEEN fragment that the caller appends after a column expression. Characters
	 * other than the listed initials return null.
	 */
	public static String chosungQuery( char chosung )
	{
		String query = null;
		switch( chosung )
		{
			case 'ㄱ':
				query = " between '\uac00' and '\uae4a'";
				break;
			case 'ㄲ':
				query = " between '\uae4c' and '\ub091'";
				break;
			case 'ㄴ':
				query = " between '\ub098' and '\ub2e2'";
				break;
			case 'ㄷ':
				query = " between '\ub2e4' and '\ub52a'";
				break;
			case 'ㄸ':
				query = " between '\ub530' and '\ub775'";
				break;
			case 'ㄹ':
				query = " between '\ub77c' and '\ub9c1'";
				break;
			case 'ㅁ':
				query = " between '\ub9c8' and '\ubc11'";
				break;
			case 'ㅂ':
				query = " between '\ubc14' and '\ube5b'";
				break;
			case 'ㅃ':
				query = " between '\ube60' and '\uc0a5'";
				break;
			case 'ㅅ':
				query = " between '\uc0ac' and '\uc2f6'";
				break;
			case 'ㅆ':
				query = " between '\uc2f8' and '\uc53d'";
				break;
			case 'ㅇ':
				query = " between '\uc544' and '\uc78e'";
				break;
			case 'ㅈ':
				query = " between '\uc790' and '\uc9da'";
				break;
			case 'ㅉ':
				query = " between '\uc9dc' and '\ucc27'";
				break;
			case 'ㅊ':
				query = " between '\ucc28' and '\uce6d'";
				break;
			case 'ㅋ':
				query = " between '\uce74' and '\ud0b9'";
				break;
			case 'ㅌ':
				query = " between '\ud0c0' and '\ud305'";
				break;
			case 'ㅍ':
				query = " between '\ud30c' and '\ud556'";
				break;
			case 'ㅎ':
				query = " between '\ud558' and '\ud79d'";
				break;
			default:
				query = null;
				break;
		}

		return query;
	}

}
